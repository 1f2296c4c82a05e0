package tracking;

import static org.junit.Assert.*;

import java.util.EnumSet;

import org.junit.Test;

import app.labels.IconProvider;

/** Codes and bit masks of the tracking enums. */
public class TrackingRulesTest {

	@Test
	public void everyCodeFindsItsConstantAndUnknownCodesGiveTheDefault() {
		for (AccuracyLevel v : AccuracyLevel.values()) assertSame(v, AccuracyLevel.fromCode(v.getCode(), null));
		for (AlarmMode v : AlarmMode.values()) assertSame(v, AlarmMode.fromCode(v.getCode(), null));
		for (AltitudeReference v : AltitudeReference.values()) assertSame(v, AltitudeReference.fromCode(v.getCode(), null));
		for (CrashCause v : CrashCause.values()) assertSame(v, CrashCause.fromCode(v.getCode(), null));
		for (GpsSuspendMode v : GpsSuspendMode.values()) assertSame(v, GpsSuspendMode.fromCode(v.getCode(), null));
		for (LocationSource v : LocationSource.values()) assertSame(v, LocationSource.fromCode(v.getCode(), null));
		for (ScreenSleepMode v : ScreenSleepMode.values()) assertSame(v, ScreenSleepMode.fromCode(v.getCode(), null));
		for (UnitSystem v : UnitSystem.values()) assertSame(v, UnitSystem.fromCode(v.getCode(), null));
		for (MapOverlay v : MapOverlay.values()) {
			assertSame(v, MapOverlay.fromCode(v.getCode(), null));
			assertEquals(Integer.toString(v.getCode()), v.getKey());
		}
		for (MapSize v : MapSize.values()) assertSame(v, MapSize.fromCode(v.getCode(), null));
		for (MapType v : MapType.values()) assertSame(v, MapType.fromCode(v.getCode(), null));
		assertSame(MapType.MAPSFORGE, MapType.fromCode(7, null));
		assertSame(MapType.GOOGLE_STREET_VIEW, MapType.fromCode(8, null));

		assertNull(AltitudeReference.fromCode(0, null));
		assertSame(AlarmMode.EXACT, AlarmMode.fromCode(7, AlarmMode.EXACT));
		assertSame(MapType.OSM_MAPNIK, MapType.fromCode(0, MapType.OSM_MAPNIK));
		IconProvider[] none = { AccuracyLevel.fromCode(-1, null), CrashCause.fromCode(3, null), GpsSuspendMode.fromCode(3, null),
				LocationSource.fromCode(2, null), ScreenSleepMode.fromCode(4, null), UnitSystem.fromCode(2, null) };
		for (IconProvider p : none) assertNull(p);
		assertNull(MapOverlay.fromCode(0, null));
		assertNull(MapSize.fromCode(4, null));
	}

	@Test
	public void masksAreSingleBitsAndFromMaskCollectsTheSetOnes() {
		int all = 0;
		for (PremiumFeature f : PremiumFeature.values()) {
			assertEquals(1, Integer.bitCount(f.getMask()));
			assertEquals(0, all & f.getMask());
			all |= f.getMask();
			assertEquals(EnumSet.of(f), PremiumFeature.fromMask(f.getMask()));
		}
		assertEquals(EnumSet.allOf(PremiumFeature.class), PremiumFeature.fromMask(all | 1 << 20));
		assertEquals(EnumSet.of(PremiumFeature.MESSAGING, PremiumFeature.AD_FREE), PremiumFeature.fromMask(33));
		assertTrue(PremiumFeature.fromMask(0).isEmpty());

		assertEquals(EnumSet.of(VisibilityScope.MYSELF_ONLY, VisibilityScope.ACCEPTED_USERS), VisibilityScope.fromMask(5));
		assertEquals(EnumSet.of(VisibilityScope.GUESTS), VisibilityScope.fromMask(8));
		assertTrue(VisibilityScope.fromMask(2).isEmpty());
		assertTrue(VisibilityScope.fromMask(0).isEmpty());
	}

	@Test
	public void accuracyPicksTheTightestLevelThatHoldsIt() {
		assertSame(AccuracyLevel.Excellent, AccuracyLevel.forAccuracy(15));
		assertSame(AccuracyLevel.Sufficient, AccuracyLevel.forAccuracy(40));
		assertSame(AccuracyLevel.Poor, AccuracyLevel.forAccuracy(50.5f));
		assertSame(AccuracyLevel.VeryPoor, AccuracyLevel.forAccuracy(5000));
		assertNull(AccuracyLevel.forAccuracy(0));
		assertNull(AccuracyLevel.forAccuracy(Float.NaN));
	}

	@Test
	public void providersOfferTheirOverlaysAsFreshCopies() {
		assertFalse(MapProvider.OSM.getOverlays().contains(MapOverlay.TRAFFIC));
		assertTrue(MapProvider.GOOGLE_MAPS.getOverlays().contains(MapOverlay.TRAFFIC));
		assertTrue(MapProvider.GOOGLE_STREET_VIEW.getOverlays().isEmpty());
		MapProvider.MAPSFORGE.getOverlays().clear();
		assertEquals(MapOverlay.values().length - 1, MapProvider.MAPSFORGE.getOverlays().size());
	}
}
