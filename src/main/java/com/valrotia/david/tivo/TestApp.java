/*
 * The first page is a single video background view on the normal layer, playing a fixed MP4 clip
 * with a thumbnail image.
 */
package com.valrotia.david.tivo;

public class TestApp extends V49BApplication {

	@Override
	protected void showFirstPage() {
		new VideoBackgroundView(getNormal(),
				"http://archive.org/download/SlowMotionFlame/slomoflame_512kb.mp4",
				"video/mp4", 
				0,
				16500,
				0,
				"http://archive.org/download/SlowMotionFlame/SlowMotionFlame.thumbs/slomoflame_000005.jpg");
	}

	public static class TestAppFactory extends V49BApplicationFactory {}
}
