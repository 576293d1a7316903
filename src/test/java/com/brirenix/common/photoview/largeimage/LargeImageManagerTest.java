/*
 * Checks that LargeImageManager decodes an image in blocks and returns tiles that cover a visible
 * rectangle. A 1000x600 PNG is encoded in memory and wrapped in a BitmapRegionDecoder. The
 * listener counts block loads down on a latch, so the test can wait for the first request's
 * blocks, ask again and sample the coverage.
 */
package com.brirenix.common.photoview.largeimage;

import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import com.brirenix.common.photoview.largeimage.regiondecoderfactory.InputStreamBitmapRegionDecoderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LargeImageManagerTest {

	@Test
	public void tilesCoverTheRequestedRect() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB), "png", png);
		BitmapRegionDecoder decoder = new InputStreamBitmapRegionDecoderFactory(
				new ByteArrayInputStream(png.toByteArray())).made();
		// Four loads: with 512-pixel blocks, x 100 to 700 crosses the column edge at 512 and y 50
		// to 550 crosses the row edge at 512, giving two columns by two rows.
		final CountDownLatch loaded = new CountDownLatch(4);
		LargeImageManager manager = new LargeImageManager(RuntimeEnvironment.getApplication(), decoder,
				new LargeImageManager.ILargeImageLoaderListener() {
					@Override
					public void onBlockImageLoadSuccess() {
						loaded.countDown();
					}
				});
		Rect visible = new Rect(100, 50, 700, 550);

		// Nothing is decoded yet; scale 2 asks for 2x2 blocks of 512 image pixels, at half size.
		assertTrue(manager.getDrawDataList(2f, visible).isEmpty());
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		List<DrawData> tiles = manager.getDrawDataList(2f, visible);
		assertEquals(4, tiles.size());
		assertCovers(tiles, visible);

		// Zoomed in to scale 1 the finer tiles are still missing: the coarse ones stand in.
		assertCovers(manager.getDrawDataList(1f, visible), visible);
		manager.release();
	}

	private static void assertCovers(List<DrawData> tiles, Rect rect) {
		// Samples every 7th pixel from the inclusive top-left corner; a point counts only if some
		// tile has a decoded bitmap and an image rectangle containing it.
		for (int x = rect.left; x < rect.right; x += 7) {
			for (int y = rect.top; y < rect.bottom; y += 7) {
				boolean covered = false;
				for (DrawData tile : tiles) {
					covered |= tile.bitmap != null && tile.imgRect.contains(x, y);
				}
				assertTrue("(" + x + ", " + y + ") not covered", covered);
			}
		}
	}
}
