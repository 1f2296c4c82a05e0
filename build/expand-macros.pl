# usage: perl fixmacro.pl RESDIR  -- expands <macro> (aapt2 >= AGP 7.x feature) for old aapt/aapt2
my ($res)=@ARGV; my %m;
for my $f (glob("$res/values*/*.xml")) { open my $fh,"<",$f or next; while(<$fh>){ $m{$1}=$2 if /<macro name="([^"]+)">([^<]*)<\/macro>/ } close $fh }
exit 0 unless %m;
for my $f (glob("$res/*/*.xml")) {
  local $/; open my $in,"<",$f or next; my $t=<$in>; close $in; my $o=$t;
  $t =~ s/^[ \t]*<macro name="[^"]+">[^<]*<\/macro>[ \t]*\r?\n//mg;
  for (1..3) { $t =~ s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge; }
  if ($t ne $o) { open my $out,">",$f or die; print $out $t; close $out }
}
