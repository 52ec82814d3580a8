/*
 * Exercises the scene engine under Robolectric. Buttons parsed from XML react to touches sent
 * through a ScreenView. Expressions are evaluated against GameContext numbers and variables.
 * Trigger containers and delayed expression commands update those numbers, and sound commands
 * drive a SoundPool that is observed through its Robolectric shadow. setUp builds a fresh
 * GameContext, SoundPool and ScreenView before every test, so numbers and playbacks never carry
 * from one test to the next.
 */
package com.zk.adengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.util.Xml;
import android.view.MotionEvent;

import com.zk.adengine.lk_command.Button;
import com.zk.adengine.lk_command.DelayedExpressionCommand;
import com.zk.adengine.lk_command.PlaySoundCommand;
import com.zk.adengine.lk_command.SoundCommand;
import com.zk.adengine.lk_command.TriggerContainer;
import com.zk.adengine.lk_expression.Expression;
import com.zk.adengine.lk_sdk.GameContext;
import com.zk.adengine.lk_sdk.SoundManager;
import com.zk.adengine.lk_view.ScreenView;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class SceneEngineTest {

    /**
     * Each trigger counts one touch event kind into its own number. Bounds span x 10..110 and y
     * 20..60, so taps at (60,40) hit and a tap at (5,5) misses. The visibility attribute names the
     * number whose change notifications show or hide the button.
     */
    private static final String BUTTON =
            "<Button name=\"b\" x=\"10\" y=\"20\" w=\"100\" h=\"40\" visibility=\"show\">"
            + "<Normal/><Pressed/>"
            + "<Trigger event=\"down\"><DelayedExpressionCommand name=\"downs\" expression=\"downs + 1\"/></Trigger>"
            + "<Trigger event=\"up\"><DelayedExpressionCommand name=\"ups\" expression=\"ups + 1\"/></Trigger>"
            + "<Trigger event=\"click\"><DelayedExpressionCommand name=\"clicks\" expression=\"clicks + 1\"/></Trigger>"
            + "<Trigger event=\"double\"><DelayedExpressionCommand name=\"doubles\" expression=\"doubles + 1\"/></Trigger>"
            + "</Button>";

    private GameContext game;
    private SoundPool pool;
    private ScreenView view;

    @Before
    public void setUp() {
        game = new GameContext();
        // Sound paths are built as this prefix plus the file name, which is why the shadow is
        // queried for paths like "/scene/m.ogg".
        game.assetPath = "/scene/";
        // Built through the builder so that shadowOf can record loads and playbacks per path.
        pool = new SoundPool.Builder().build();
        game.soundManager = new SoundManager(pool);
        // Every touch in these tests reaches buttons only by being dispatched to this view.
        view = new ScreenView(RuntimeEnvironment.getApplication());
    }

    /**
     * nextTag leaves the parser on the root start tag, which is the position every parse method
     * here is given along with that root tag's name.
     */
    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser;
    }

    /**
     * The parent view must be set before touches can reach the button, and the helper fails the
     * test at once if parsing returns false.
     */
    private Button button(String xml) throws Exception {
        Button button = new Button(game);
        button.setParentView(view);
        assertTrue(button.parseButton(parser(xml), "Button"));
        return button;
    }

    /**
     * downTime and metaState are 0, and the coordinates are view-relative.
     */
    private void touch(int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    private void tap(long time, float x, float y) {
        touch(MotionEvent.ACTION_DOWN, time, x, y);
        touch(MotionEvent.ACTION_UP, time + 50, x, y);
    }

    /**
     * Trace: the tap at 1000 counts one down, one up and one click. The tap at 1200 also counts as
     * a double. The tap at 5000 is too late to pair with it. The tap at (5,5) misses. A press at
     * 9500 inside the button that is released outside it counts a down but no click, giving 4
     * downs and 3 clicks.
     */
    @Test
    public void buttonParsesAndTouchesFireItsTriggers() throws Exception {
        Button button = button(BUTTON);
        assertEquals("b", button.getName());
        tap(1000, 60, 40);
        // A delta of 0 demands an exact match.
        assertEquals(1, game.getNumber("downs"), 0);
        assertEquals(1, game.getNumber("ups"), 0);
        assertEquals(1, game.getNumber("clicks"), 0);
        assertEquals(0, game.getNumber("doubles"), 0);
        // 200 ms after the previous tap, close enough to count as a double.
        tap(1200, 60, 40);
        assertEquals(1, game.getNumber("doubles"), 0);
        // 3800 ms after the previous tap, too late for a double, so the count stays at 1.
        tap(5000, 60, 40);
        assertEquals(1, game.getNumber("doubles"), 0);
        tap(9000, 5, 5);
        touch(MotionEvent.ACTION_DOWN, 9500, 60, 40);
        // Released outside the bounds, so this press yields no click.
        touch(MotionEvent.ACTION_UP, 9550, 300, 300);
        assertEquals(4, game.getNumber("downs"), 0);
        assertEquals(3, game.getNumber("clicks"), 0);
    }

    /**
     * The subclass exposes the two state animations: normal plays at rest, pressed plays only
     * while the button is held down.
     */
    @Test
    public void statesSwapOnPress() throws Exception {
        ButtonStates states = new ButtonStates(game);
        states.setParentView(view);
        assertTrue(states.parseButton(parser(BUTTON), "Button"));
        assertTrue(states.normal().isPlaying());
        assertFalse(states.pressed().isPlaying());
        touch(MotionEvent.ACTION_DOWN, 1000, 60, 40);
        assertTrue(states.pressed().isPlaying());
        assertFalse(states.normal().isPlaying());
        touch(MotionEvent.ACTION_UP, 1050, 60, 40);
        assertTrue(states.normal().isPlaying());
        assertFalse(states.pressed().isPlaying());
    }

    /**
     * Every tap here lands while the button is inactive, so downs staying 0 at the end shows that
     * both the hidden button and the scaled button ignore touches.
     */
    @Test
    public void hiddenOrScaledButtonGetsNoTouch() throws Exception {
        Button button = button(BUTTON);
        button.handleHiddenCommand("false");
        assertTrue(button.isInactive());
        tap(1000, 60, 40);
        button.handleHiddenCommand("toggle");
        assertFalse(button.isInactive());
        // An unrecognised value leaves the current state unchanged.
        button.handleHiddenCommand("other");
        assertFalse(button.isInactive());
        button.handleHiddenCommand("toggle");
        // "toggle" hides the button again, and "true" then shows it.
        button.handleHiddenCommand("true");
        assertFalse(button.isInactive());
        // Scaling the view to 2 makes the button inactive even though it is not hidden.
        view.setScale(2);
        assertTrue(button.isInactive());
        tap(2000, 60, 40);
        assertEquals(0, game.getNumber("downs"), 0);
    }

    @Test
    public void variablesHideTheButtonAndMoveItsBounds() throws Exception {
        Button button = button("<Button x=\"left\" y=\"0\" w=\"10\" h=\"10\" visibility=\"show\"></Button>");
        // The button reacts to the change notification. The stored 0 and the notified 0 both hide
        // it.
        game.setNumber("show", 0);
        game.notifyNumberChanged("show", 0);
        assertTrue(button.isInactive());
        // The button shows again, going by the notified 2 even though the stored value is still 0.
        game.notifyNumberChanged("show", 2);
        assertFalse(button.isInactive());

        view.setOffset(100, 50);
        // Before "left" is notified, this point falls outside the button.
        assertFalse(button.contains(105, 55));
        // After the notification the left edge is offset 100 plus left 20, i.e. 120. With w 10 the
        // span is 120..130, so 125 is inside and 115 is outside.
        game.setNumber("left", 20);
        game.notifyNumberChanged("left", 20);
        assertTrue(button.contains(125, 55));
        assertFalse(button.contains(115, 55));
        // The offset applies to y as well: 50 + 30 gives the span 80..90, which contains 85.
        assertTrue(button("<Button x=\"0\" y=\"30\" w=\"10\" h=\"10\"></Button>").contains(105, 85));
    }

    @Test
    public void expressionsComputeAndRejectBadText() {
        game.setNumber("a", 4);
        // b is stored as the text "2.5", yet the expressions below read it as a number.
        game.setVariable("b", "2.5");
        // Multiplication binds tighter than addition: 2 + 4*3 = 14. The next line gives -(6)*3 =
        // -18 and the one after 4/2.5 = 1.6.
        assertEquals(14, new Expression(game, null, "2 + a * 3", 0, null, false).value(), 0);
        assertEquals(-18, new Expression(game, null, "-(2 + a) * 3", 0, null, false).value(), 0);
        assertEquals(1.6f, new Expression(game, null, "a / b", 0, null, false).value(), 1e-6);
        // Comparisons yield 1 for true and 0 for false: 4 >= 4 gives 1, and 5 < 2.5 gives 0.
        assertEquals(1, new Expression(game, null, "a >= 4", 0, null, false).value(), 0);
        assertEquals(0, new Expression(game, null, "a + 1 < b", 0, null, false).value(), 0);
        assertEquals(1, new Expression(game, null, "(a != b) == 1", 0, null, false).value(), 0);
        // A name that was never set evaluates to 0.
        assertEquals(0, new Expression(game, null, "unset", 0, null, false).value(), 0);
        // With null text, the value is the fourth argument, 7.
        assertEquals(7, new Expression(game, null, null, 7, null, false).value(), 0);
        // Each malformed text must throw IllegalArgumentException in the constructor. Reaching the
        // AssertionError means the text was accepted.
        for (String bad : new String[] { "a +", "(a", "a b", "a = 1", "1..2" }) {
            try {
                new Expression(game, null, bad, 0, null, false);
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * The two "go" triggers run in document order: x becomes 0*10+1 = 1, then 1*10+2 = 12.
     * Reversed order would give 21, and running "stop" would give 100.
     */
    @Test
    public void triggerContainerFiresTriggersOfTheEventInOrder() throws Exception {
        TriggerContainer container = new TriggerContainer(game);
        // The non-numeric delay "soon" does not make the parse fail.
        assertTrue(container.parseTriggers(parser("<Scene>"
                + "<Trigger event=\"go\"><DelayedExpressionCommand name=\"x\" expression=\"x * 10 + 1\"/></Trigger>"
                + "<Other/>"
                + "<Trigger event=\"stop\"><DelayedExpressionCommand name=\"x\" expression=\"100\"/></Trigger>"
                + "<Trigger event=\"go\"><DelayedExpressionCommand name=\"x\" expression=\"x * 10 + 2\"/>"
                + "<DelayedExpressionCommand name=\"y\" delay=\"soon\"/></Trigger>"
                + "</Scene>"), "Scene"));
        // The unknown <Other/> element is skipped, leaving the three triggers.
        assertEquals(3, container.triggers.size());
        container.fireTriggers("go");
        assertEquals(12, game.getNumber("x"), 0);
        // A document that ends before the closing tag makes parsing return false.
        assertFalse(new TriggerContainer(game).parseTriggers(parser("<Scene><Trigger event=\"go\">"), "Scene"));
    }

    @Test
    public void delayedExpressionRunsOnConditionNowOrAfterDelay() throws Exception {
        DelayedExpressionCommand now = new DelayedExpressionCommand(game);
        assertTrue(now.parse(parser("<C name=\"n\" expression=\"n + 1\" condition=\"on\"/>"), "C"));
        // The condition "on" is unset and reads as 0, so n is not changed.
        now.execute();
        assertEquals(0, game.getNumber("n"), 0);
        game.setNumber("on", 1);
        now.execute();
        assertEquals(1, game.getNumber("n"), 0);

        DelayedExpressionCommand later = new DelayedExpressionCommand(game);
        assertTrue(later.parse(parser("<C name=\"d\" expression=\"d + 1\" delay=\"500\"/>"), "C"));
        later.execute();
        assertEquals(0, game.getNumber("d"), 0);
        // Advancing the main looper's clock by 500 ms runs the command that execute scheduled.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, game.getNumber("d"), 0);

        DelayedExpressionCommand undelayed = new DelayedExpressionCommand(game);
        // A delayCondition of 0 makes the command run at once despite the 500 ms delay.
        assertTrue(undelayed.parse(parser("<C name=\"u\" expression=\"5\" delay=\"500\" delayCondition=\"0\"/>"), "C"));
        undelayed.execute();
        assertEquals(5, game.getNumber("u"), 0);
    }

    @Test
    public void playSoundSetsNumberStartsOrStopsNamedSound() throws Exception {
        // The listener button's visibility follows "level" and is used to observe the number that
        // the next command sets.
        Button listener = button("<Button x=\"0\" y=\"0\" w=\"10\" h=\"10\" visibility=\"level\"></Button>");
        PlaySoundCommand number = new PlaySoundCommand(game);
        assertTrue(number.parse(parser("<P name=\"level\" sound=\"0\"/>"), "P"));
        // With sound="0", the command sets and notifies "level" as 0, which hides the listener.
        number.execute();
        assertTrue(listener.isInactive());

        ShadowSoundPool sounds = shadowOf(pool);
        PlaySoundCommand start = new PlaySoundCommand(game);
        // The unknown extra attribute and the <X/> child do not stop the parse.
        assertTrue(start.parse(parser("<P name=\"bgm\" src=\"m.ogg\" mode=\"loop\" extra=\"2\"><X/></P>"), "P"));
        start.execute();
        // The file is only requested at this point, so nothing plays until the shadow reports its
        // load.
        assertFalse(sounds.wasPathPlayed("/scene/m.ogg"));
        sounds.notifyPathLoaded("/scene/m.ogg", true);
        // Completing the load starts the playback, and mode "loop" maps to the SoundPool loop
        // value -1.
        assertEquals(-1, sounds.getPathPlaybacks("/scene/m.ogg").get(0).loop);
        // A second execute plays the already-loaded file again, giving two playbacks.
        start.execute();
        assertEquals(2, sounds.getPathPlaybacks("/scene/m.ogg").size());

        PlaySoundCommand keep = new PlaySoundCommand(game);
        assertTrue(keep.parse(parser("<P name=\"bgm\" play=\"1\" reset=\"0\"/>"), "P"));
        // play=1 with reset=0 adds no playback while "bgm" is already playing.
        keep.execute();
        assertEquals(2, sounds.getPathPlaybacks("/scene/m.ogg").size());
        PlaySoundCommand stop = new PlaySoundCommand(game);
        assertTrue(stop.parse(parser("<P name=\"bgm\"/>"), "P"));
        // A command with only a name stops "bgm". After that, the keep command starts it again,
        // giving a third playback.
        stop.execute();
        keep.execute();
        assertEquals(3, sounds.getPathPlaybacks("/scene/m.ogg").size());
        assertFalse(new PlaySoundCommand(game).parse(parser("<P name=\"bgm\" src=\"m.ogg\">"), "P"));
    }

    @Test
    public void soundCommandPreloadsAndPlaysWithItsOptions() throws Exception {
        ShadowSoundPool sounds = shadowOf(pool);
        SoundCommand plain = new SoundCommand(game);
        assertTrue(plain.parse(parser("<S sound=\"a.ogg\"/>"), "S"));
        // The file is loaded before execute, so playback starts at once.
        sounds.notifyPathLoaded("/scene/a.ogg", true);
        plain.execute();
        ShadowSoundPool.Playback played = sounds.getPathPlaybacks("/scene/a.ogg").get(0);
        // The defaults are full volume 1 and loop 0 (play once).
        assertEquals(1f, played.leftVolume, 0);
        assertEquals(0, played.loop);

        SoundCommand looped = new SoundCommand(game);
        assertTrue(looped.parse(parser("<S sound=\"b.ogg\" volume=\"0.5\" loop=\"true\" keepCur=\"true\"/>"), "S"));
        sounds.notifyPathLoaded("/scene/b.ogg", true);
        looped.execute();
        played = sounds.getPathPlaybacks("/scene/b.ogg").get(0);
        assertEquals(0.5f, played.leftVolume, 0);
        assertEquals(-1, played.loop);

        // Parsing fails when the sound attribute is missing and when the volume is not a number.
        assertFalse(new SoundCommand(game).parse(parser("<S/>"), "S"));
        assertFalse(new SoundCommand(game).parse(parser("<S sound=\"c.ogg\" volume=\"loud\"/>"), "S"));
    }

    @Test
    public void buttonParseFailsWithoutEndTagOrWithBadExpression() throws Exception {
        assertFalse(new Button(game).parseButton(parser("<Button x=\"1\"><Normal/>"), "Button"));
        // A malformed coordinate expression makes parseButton return false rather than throw.
        assertFalse(new Button(game).parseButton(parser("<Button x=\"1 +\"></Button>"), "Button"));
    }

    /** Reads the protected states of a Button. */
    private static class ButtonStates extends Button {
        ButtonStates(GameContext c) {
            super(c);
        }

        com.zk.adengine.lk_unlock.ButtonAnimation normal() {
            return normalState;
        }

        com.zk.adengine.lk_unlock.ButtonAnimation pressed() {
            return pressedState;
        }
    }
}
