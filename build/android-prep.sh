#!/bin/bash
# Called by exec-maven-plugin in generate-sources (after dependency:copy-dependencies put the
# resolved AARs in target/aar/main (compile+runtime) and target/aar/all (all scopes)).
#  1. unzips each AAR to target/aars/<artifactId-version>/
#  2. explodes classes.jar (+ libs/*.jar) of main AARs into target/classes and of test-only AARs
#     into target/test-classes: those folders are on javac's, kotlinc's and surefire's class paths
#  3. compiles src/main/res + every AAR's res with Debian's aapt2 and links them against FRAMEWORK
#     (android-all 14's resources.arsc; Debian's framework-res.apk is API 29 and lacks android:lStar), writing
#       target/generated-sources/r/**/R.java  (app package + one R per library package)
#       target/resources.ap_                  (binary resources for Robolectric)
#       target/test-classes/com/android/tools/test_config.properties (tells Robolectric where they are)
set -euo pipefail
BASEDIR="$1"; TARGET="$2"; FRAMEWORK="$3"; APP_PKG="$4"
AAPT2="${AAPT2:-aapt2}"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
RES="$BASEDIR/src/main/res"
GEN="$TARGET/generated-sources/r"
AARS="$TARGET/aars"
mkdir -p "$AARS" "$TARGET/classes" "$TARGET/test-classes"

explode() { # $1 = aar dir, $2 = dest classes dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -x 'META-INF/*' 'module-info.class' -d "$2" 2>/dev/null || [ $? -eq 11 ]
  done
}

for f in "$TARGET"/aar/all/*.aar; do
  [ -f "$f" ] || continue
  name=$(basename "$f" .aar)
  d="$AARS/$name"
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
    if [ -f "$TARGET/aar/main/$name.aar" ]; then explode "$d" "$TARGET/classes"
    else explode "$d" "$TARGET/test-classes"; fi
    touch "$d/.done"
  fi
done

# ---- aapt2: compile each AAR's res once (cached), the app's res every build, then link ----
FLAT="$TARGET/aapt2"; mkdir -p "$FLAT"
rm -rf "$GEN"; mkdir -p "$GEN"
links=(); pkgs=()
for d in "$AARS"/*/; do
  d="${d%/}"; name=$(basename "$d")
  [ -f "$TARGET/aar/main/$name.aar" ] || continue          # main (compile/runtime) AARs only
  [ -f "$d/AndroidManifest.xml" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  if [ ! -f "$FLAT/$name.zip" ] || [ "$d/.done" -nt "$FLAT/$name.zip" ]; then
    perl "$(dirname "$0")/expand-macros.pl" "$d/res"   # <macro> (material >= 1.9) is unknown to Debian's aapt2
    "$AAPT2" compile --dir "$d/res" -o "$FLAT/$name.zip"
  fi
  links+=(-R "$FLAT/$name.zip")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
done
rm -f "$FLAT/app.zip"
"$AAPT2" compile --dir "$RES" -o "$FLAT/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# later -R overlays win: libraries first, the app last
set -x
"$AAPT2" link -o "$TARGET/resources.ap_" -I "$FRAMEWORK" --manifest "$MANIFEST" \
  "${links[@]}" -R "$FLAT/app.zip" --auto-add-overlay \
  --java "$GEN" ${extra:+--extra-packages "$extra"}
set +x

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$MANIFEST
android_merged_resources=$RES
android_merged_assets=$BASEDIR/src/main/assets
android_custom_package=$APP_PKG
EOF
