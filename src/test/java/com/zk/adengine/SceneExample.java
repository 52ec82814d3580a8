/*
 * Runs a one-button scene from start to finish and prints what happened. A single tap and then a
 * quick double tap are sent through a ScreenView, and the click count, the score and the SoundPool
 * playbacks are printed. Two blank 100x40 PNG files are written to a cache directory that serves
 * as the asset path. The button's click trigger plays click.ogg and counts clicks. Its double
 * trigger loads looping music.ogg and sets score to 100.
 */
package com.zk.adengine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.util.Xml;
import android.view.MotionEvent;

import com.zk.adengine.lk_command.Button;
import com.zk.adengine.lk_sdk.GameContext;
import com.zk.adengine.lk_sdk.SoundManager;
import com.zk.adengine.lk_view.ScreenView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.xmlpull.v1.XmlPullParser;

/**
 * Example: a scene with one button, tapped and double-tapped through its ScreenView. Run with
 * {@code mvn -B test -Dtest=SceneExample}; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneExample {

    /**
     * The Image sources resolve under the asset directory that run fills with real PNG files.
     */
    static final String SCENE =
            "<Button name=\"start\" x=\"10\" y=\"20\" w=\"100\" h=\"40\" visibility=\"showStart\">"
            + "<Normal><Image x=\"10\" y=\"20\" src=\"normal.png\"/></Normal>"
            + "<Pressed><Image x=\"10\" y=\"20\" src=\"pressed.png\"/></Pressed>"
            + "<Trigger event=\"click\">"
            + "<SoundCommand sound=\"click.ogg\" volume=\"0.8\"/>"
            + "<DelayedExpressionCommand name=\"clicks\" expression=\"clicks + 1\"/>"
            + "</Trigger>"
            + "<Trigger event=\"double\">"
            + "<PlaySoundCommand name=\"music\" src=\"music.ogg\" mode=\"loop\"/>"
            + "<PlaySoundCommand name=\"score\" sound=\"100\"/>"
            + "</Trigger>"
            + "</Button>";

    @Test
    public void run() throws Exception {
        // Sends the engine's Log output to the console along with the printed lines.
        ShadowLog.stream = System.out;
        File assets = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene");
        assets.mkdirs();
        for (String image : new String[] { "normal.png", "pressed.png" }) {
            try (FileOutputStream out = new FileOutputStream(new File(assets, image))) {
                Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        GameContext game = new GameContext();
        // Ends in a slash because asset paths are built as this prefix plus the file name, as the
        // shadow lookups below show.
        game.assetPath = assets.getPath() + "/";
        SoundPool pool = new SoundPool.Builder().build();
        game.soundManager = new SoundManager(pool);
        game.setNumber("showStart", 1);
        ScreenView view = new ScreenView(RuntimeEnvironment.getApplication());

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(SCENE));
        parser.nextTag();
        Button button = new Button(game);
        button.setParentView(view);
        System.out.println("parsed: " + button.parseButton(parser, "Button"));
        ShadowSoundPool sounds = shadowOf(pool);
        // click.ogg is marked loaded before any tap so the click's sound plays at once, unlike
        // music.ogg.
        sounds.notifyPathLoaded(game.assetPath + "click.ogg", true);

        // (50,30) lies inside the button's bounds, x 10..110 and y 20..60.
        tap(view, 1000, 50, 30);
        System.out.println("after a tap: clicks=" + game.getNumber("clicks"));
        // 4000 ms after the single tap, too late to pair with it. The next tap, 100 ms later,
        // forms the double tap.
        tap(view, 5000, 50, 30);
        tap(view, 5100, 50, 30);
        System.out.println("after a double tap: clicks=" + game.getNumber("clicks") + " score=" + game.getNumber("score"));
        // music.ogg loads when the double tap first names it, and starts when its load completes.
        sounds.notifyPathLoaded(game.assetPath + "music.ogg", true);
        System.out.println("click.ogg played: " + sounds.getPathPlaybacks(game.assetPath + "click.ogg"));
        System.out.println("music.ogg played: " + sounds.getPathPlaybacks(game.assetPath + "music.ogg"));
    }

    /**
     * Unlike the test helper, this one uses the event time as the down time.
     */
    private static void tap(ScreenView view, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
