package com.miletor.el;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/** Starts the app as a new user would and shows what the screen holds (the README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startShowsTheLanguageChooser() throws Exception {
		TestApp.startContentServer();
		FiftyLanguagesActivity activity = TestApp.start();
		View screen = activity.getWindow().getDecorView();
		String texts = TestApp.texts(screen);
		System.out.println(texts);
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(texts, activity.findViewById(R.id.button_save).isShown());
	}
}
