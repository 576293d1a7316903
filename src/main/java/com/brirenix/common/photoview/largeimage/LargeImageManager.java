package com.brirenix.common.photoview.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows a large image in tiles. The image is cut into square blocks of BLOCK_SIZE * sampleSize
 * image pixels, each decoded with BitmapRegionDecoder at that sample size, so a tile is about
 * BLOCK_SIZE screen pixels wide. scale is image pixels per screen pixel; the sample size is the
 * largest power of two not above it.
 * Missing tiles of the visible part are decoded on one worker thread, which calls
 * onBlockImageLoadSuccess after each tile; recent tiles stay in an LruCache.
 */
public class LargeImageManager {
	private static final int BLOCK_SIZE = 256;

	private final BitmapRegionDecoder decoder;
	private final ILargeImageLoaderListener listener;
	private final int imageWidth;
	private final int imageHeight;
	private final LruCache<String, Bitmap> cache;
	private final ExecutorService executor;
	// Tiles of the last requested part that are not decoded yet, in request order. Guarded by itself.
	private final LinkedHashSet<String> wanted = new LinkedHashSet<String>();
	private boolean workerRunning;
	private volatile boolean released;

	public interface ILargeImageLoaderListener {
		void onBlockImageLoadSuccess();
	}

	public LargeImageManager(Context context, BitmapRegionDecoder decoder, ILargeImageLoaderListener listener) {
		this.decoder = decoder;
		this.listener = listener;
		imageWidth = decoder.getWidth();
		imageHeight = decoder.getHeight();
		int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4);
		cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "LargeImageManager");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * Tiles for srcRectInImage (image pixels) at the resolution scale calls for. Tiles not yet
	 * decoded are queued (dropping earlier requests) and stood in for by cached tiles of another
	 * resolution where there are some; those come first in the list, so the exact tiles are drawn
	 * over them.
	 */
	public List<DrawData> getDrawDataList(float scale, Rect srcRectInImage) {
		List<DrawData> fallback = new ArrayList<DrawData>();
		List<DrawData> exact = new ArrayList<DrawData>();
		Rect src = new Rect(srcRectInImage);
		if (released || !src.intersect(0, 0, imageWidth, imageHeight)) {
			return exact;
		}
		int sample = getSampleSize(scale);
		int side = BLOCK_SIZE * sample;
		Set<String> fallbackKeys = new HashSet<String>();
		List<String> missing = new ArrayList<String>();
		for (int row = src.top / side; row <= (src.bottom - 1) / side; row++) {
			for (int col = src.left / side; col <= (src.right - 1) / side; col++) {
				String key = key(sample, row, col);
				Bitmap bitmap = cache.get(key);
				if (bitmap != null) {
					exact.add(new DrawData(tileRect(sample, row, col), bitmap));
				} else {
					missing.add(key);
					addFallback(sample, row, col, fallback, fallbackKeys);
				}
			}
		}
		synchronized (wanted) {
			wanted.clear();
			wanted.addAll(missing);
			if (!workerRunning && !wanted.isEmpty()) {
				workerRunning = true;
				executor.execute(worker);
			}
		}
		fallback.addAll(exact);
		return fallback;
	}

	/**
	 * Decodes src (image pixels) at once, at the sample size scale calls for; null once released.
	 */
	public Bitmap getCropImage(float scale, Rect src) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = getSampleSize(scale);
		synchronized (decoder) {
			if (released) {
				return null;
			}
			return decoder.decodeRegion(src, options);
		}
	}

	public void release() {
		released = true;
		synchronized (wanted) {
			wanted.clear();
		}
		executor.shutdownNow();
		synchronized (decoder) {
			decoder.recycle();
		}
		cache.evictAll();
	}

	private final Runnable worker = new Runnable() {
		@Override
		public void run() {
			while (true) {
				String key;
				synchronized (wanted) {
					Iterator<String> it = wanted.iterator();
					if (released || !it.hasNext()) {
						workerRunning = false;
						return;
					}
					key = it.next();
					it.remove();
				}
				if (cache.get(key) != null) {
					continue;
				}
				String[] parts = key.split("_");
				int sample = Integer.parseInt(parts[0]);
				Rect rect = tileRect(sample, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sample;
				Bitmap bitmap;
				synchronized (decoder) {
					if (released) {
						continue;
					}
					bitmap = decoder.decodeRegion(rect, options);
				}
				if (bitmap != null) {
					cache.put(key, bitmap);
					listener.onBlockImageLoadSuccess();
				}
			}
		}
	};

	/**
	 * Stands in for a missing tile with the nearest cached coarser tile holding it, else with the
	 * cached tiles of the next finer resolution inside it.
	 */
	private void addFallback(int sample, int row, int col, List<DrawData> out, Set<String> added) {
		int maxSample = 1;
		while (BLOCK_SIZE * maxSample < Math.max(imageWidth, imageHeight)) {
			maxSample *= 2;
		}
		for (int s = sample * 2, shift = 1; s <= maxSample; s *= 2, shift++) {
			if (addCached(s, row >> shift, col >> shift, out, added)) {
				return;
			}
		}
		if (sample > 1) {
			for (int r = row * 2; r <= row * 2 + 1; r++) {
				for (int c = col * 2; c <= col * 2 + 1; c++) {
					addCached(sample / 2, r, c, out, added);
				}
			}
		}
	}

	private boolean addCached(int sample, int row, int col, List<DrawData> out, Set<String> added) {
		String key = key(sample, row, col);
		Bitmap bitmap = cache.get(key);
		if (bitmap == null) {
			return false;
		}
		if (added.add(key)) {
			out.add(new DrawData(tileRect(sample, row, col), bitmap));
		}
		return true;
	}

	private Rect tileRect(int sample, int row, int col) {
		int side = BLOCK_SIZE * sample;
		return new Rect(col * side, row * side, Math.min((col + 1) * side, imageWidth),
				Math.min((row + 1) * side, imageHeight));
	}

	private static String key(int sample, int row, int col) {
		return sample + "_" + row + "_" + col;
	}

	private static int getSampleSize(float scale) {
		int sample = 1;
		while (sample * 2 <= scale) {
			sample *= 2;
		}
		return sample;
	}
}
