/*
 * Caches per-tile label lists in front of MapDataStoreLabelStore. getVisibleItems splits the tile
 * rectangle into single tiles, looks up or creates one MyFutureTask per tile in a map guarded by
 * sync, runs it and concatenates the results, while clear discards the map. Both the map and its
 * tasks are softly held, so memory pressure may evict cached labels.
 */
package org.mapsforge.map.layer.labels;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.mapelements.MapElementContainer;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class CachedMapDataStoreLabelStore extends MapDataStoreLabelStore {



	protected SoftReference<Map<Integer, SoftReference<MyFutureTask>>> cache = null;
	protected final Object sync = new Object();

	public CachedMapDataStoreLabelStore(MapDataStore mapDataStore, RenderThemeFuture renderThemeFuture, float userScaleFactor, DisplayModel displayModel, GraphicFactory graphicFactory) {
		super(mapDataStore, renderThemeFuture, userScaleFactor, displayModel, graphicFactory);
	}

	@Override
	public void clear(){
		synchronized (sync){
			if(this.cache != null){
				this.cache.clear();
				this.cache = null;
			}
		}
	}

	public static class MyFutureTask extends FutureTask<List<MapElementContainer>> {

		/**
		 * Tile this task computes; lookups compare it because the map keys are only hash codes.
		 */
		private Tile tile;

		public MyFutureTask(Callable<List<MapElementContainer>> callable) {
			super(callable);
		}

		@Override
		public List<MapElementContainer> get() {
			try {
				return super.get();
			} catch (Exception e) {
				// Any failure or interruption yields an empty list, so one tile's error still
				// leaves the other tiles' labels in the result.
				return new ArrayList<>();
			}
		}

	}

	@Override
	public List<MapElementContainer> getVisibleItems(Tile upperLeft, Tile lowerRight) {
		List<MapElementContainer> allElements = new ArrayList<>();
		// This local strong reference keeps the map alive for the whole call, even if the soft
		// reference is cleared meanwhile.
		Map<Integer, SoftReference<MyFutureTask>> cache = null;
		synchronized (sync) {
			if (this.cache != null) {
				cache = this.cache.get();
			}
			if (cache == null) {
				cache = new HashMap<>();
				this.cache = new SoftReference(cache);
			}
		}
		for (int col = upperLeft.tileX; col <= lowerRight.tileX; ++col) {
			for (int row = upperLeft.tileY; row <= lowerRight.tileY; ++row) {
				Tile tile = new Tile(col, row, upperLeft.zoomLevel, upperLeft.tileSize);
				MyFutureTask task = null;
				int hash = tile.hashCode();
				synchronized (sync) {
					SoftReference<MyFutureTask> ref = cache.get(hash);
					if (ref != null) {
						task = ref.get();
						// Two tiles sharing a hash code collide here, and the newer tile's task
						// replaces the entry.
						if (task != null && !tile.equals(task.tile)) {
							task = null;
						}
					}
					if (task == null) {
						task = new MyFutureTask(new Callable<List<MapElementContainer>>() {
							@Override
							public List<MapElementContainer> call() throws Exception {
								return CachedMapDataStoreLabelStore.super.getVisibleItems(tile, tile);
							}
						});
						task.tile = tile;
						SoftReference<MyFutureTask> futureRef = new SoftReference<>(task);
						cache.put(hash, futureRef);

					}
				}
				// Runs outside the lock: a FutureTask runs its callable at most once, so a cached
				// task returns immediately and a concurrent caller waits in get.
				task.run();
				List<MapElementContainer> elements = task.get();
				allElements.addAll(elements);
			}
		}
		return allElements;
	}

}
