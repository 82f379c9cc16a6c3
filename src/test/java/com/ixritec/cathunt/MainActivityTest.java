/*
 * Plays MainActivity under Robolectric with native graphics. After setup the Choreographer is
 * paused, so frames and animations advance only as idle steps the main looper in 10 ms slices. The
 * helpers play, strike and lost carry a game from the menu through food choice, optional tutorial,
 * play and loss, and the tests use them to follow the whole loop back to the menu. Further tests
 * read side effects through Robolectric shadows: logged ad and stat calls, started intents, toasts
 * and the card files written.
 */
package com.ixritec.cathunt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.vk.sdk.VKServiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** Cat Hunt played through MainActivity, with time driven by the looper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * A fresh activity and the eat view's width for each test; touches use that view's
     * coordinates, so w / 2 is its midline.
     */
    MainActivity a;
    int w;

    @Before
    public void launch() throws Exception {
        // The first layout needs free frames; then frames run only as the clock moves, so
        // animations take their real time.
        ShadowChoreographer.setPaused(false);
        // An earlier test's animators outlive its looper and would hold up new ones.
        ValueAnimator.clearAllAnimations();
        // Likewise FileProvider keeps the first test's cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so only reflection can reach it; if the field is renamed,
        // this throws before any test runs.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup runs create, start and resume and the first layout while frames still run freely.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowChoreographer.setPaused(true);
        // Read only after setup, once layout has sized the view.
        w = a.findViewById(R.id.eat).getWidth();
    }

    void idle(long ms) {
        // Ten-millisecond steps let each frame and posted runnable fire near its own time rather
        // than all at once; a length not divisible by 10 rounds up, so 15 runs two steps, 20 ms.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    View v(int id) {
        return a.findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    void tap(int id) {
        // The click listener runs at once; the second after it lets the 500 ms fades finish.
        v(id).performClick();
        idle(1000);
    }

    void touch(int action, float x) {
        // Every touch sits at y = 200 and goes straight to the eat view, so only x varies between
        // tests.
        v(R.id.eat).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
    }

    void drag(float x) {
        touch(MotionEvent.ACTION_DOWN, x);
        touch(MotionEvent.ACTION_MOVE, x);
    }

    /** Plays from the menu to a running game, closing the tutorial when it shows. */
    void play(int food) {
        tap(R.id.button1_start);
        // Any id other than R.id.fish picks the sausage; handlers are called directly with a null
        // view, as everywhere in these tests.
        if (food == R.id.fish) a.fishChoose(null); else a.sosiskaChoose(null);
        idle(1000);
        // The tutorial shows only while the firststart preference is unset, so only a test's first
        // game meets it.
        if (v(R.id.tutorial_layout).getVisibility() == View.VISIBLE) {
            a.closeTutorial(null);
            idle(1000);
        }
    }

    /** Runs until a paw comes and returns it; a paw that has slid out is set aside first. */
    int strike() {
        // Hiding both paws first keeps a paw still VISIBLE from the last strike from being read as
        // a new one.
        v(R.id.lapa_left).setVisibility(View.INVISIBLE);
        v(R.id.lapa_right).setVisibility(View.INVISIBLE);
        // Up to 1000 polls of 10 ms, ten seconds of game time, before giving up.
        for (int i = 0; i < 1000; i++) {
            idle(10);
            if (v(R.id.lapa_left).getVisibility() == View.VISIBLE) return R.id.lapa_left;
            if (v(R.id.lapa_right).getVisibility() == View.VISIBLE) return R.id.lapa_right;
        }
        throw new AssertionError("no strike");
    }

    boolean lost() {
        // 300 ms lets the strike end the game; show() makes share_layout VISIBLE before its fade
        // starts, so it counts at once.
        idle(300);
        return v(R.id.share_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launchShowsTheMenu() {
        assertEquals(View.VISIBLE, v(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.lapa_left).getVisibility());
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Thirty percent of w, truncated: for w = 1081, 324.3 gives 324.
        assertEquals((int) (w * 0.3), v(R.id.button1_start).getWidth());
        ViewPager pager = (ViewPager) v(R.id.pager);
        assertEquals(a.getString(R.string.tutor1), ((TextView) pager.getChildAt(0)).getText().toString());
        assertEquals("data requested", ShadowLog.getLogsForTag("SendStat").get(0).msg);
    }

    @Test
    public void startShowsTheFoodChoice() {
        tap(R.id.button1_start);
        assertEquals(View.INVISIBLE, v(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.inner).getVisibility());
    }

    @Test
    public void firstChoiceShowsTheTutorialThenClosingItStartsTheGame() {
        tap(R.id.button1_start);
        a.fishChoose(null);
        idle(2000);
        assertEquals(View.VISIBLE, v(R.id.fish).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.inner).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.tutorial_layout).getVisibility());
        assertEquals("1", new SFun(a).getVar("firststart"));
        // While the tutorial is open the timer stays at zero and the eyes do not move; closing it
        // starts both.
        assertEquals("00:00", text(R.id.time));
        assertNull(v(R.id.left_eye).getAnimation());

        a.closeTutorial(null);
        idle(1000);
        assertEquals(View.INVISIBLE, v(R.id.tutorial_layout).getVisibility());
        assertEquals("00:01", text(R.id.time));
        assertEquals(5000, v(R.id.left_eye).getAnimation().getDuration());
    }

    @Test
    public void laterChoiceStartsTheTimerAtOnce() {
        new SFun(a).setVar("firststart", "1");
        tap(R.id.button1_start);
        a.sosiskaChoose(null);
        idle(2000);
        assertEquals(View.VISIBLE, v(R.id.sosiska).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.fish).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.tutorial_layout).getVisibility());
        // The timer began at the choice, so the 2000 ms idle reads 00:02, where the tutorial path
        // above reads 00:01 one second after closing.
        assertEquals("00:02", text(R.id.time));
    }

    @Test
    public void foodFollowsTheFingerAndTheEyesFollowTheFood() {
        play(R.id.fish);
        float eyeX = v(R.id.left_eye).getX();
        drag(100);
        View fish = v(R.id.fish);
        // The food's centre, not its corner, lands on the touch, within one pixel.
        assertEquals(100, fish.getX() + fish.getWidth() / 2, 1);
        assertEquals(200, fish.getY() + fish.getHeight() / 2, 1);
        // eyeX is read before any drag: food at x = 100 moves the eye left of it, food at w - 100
        // moves it right.
        assertTrue(v(R.id.left_eye).getX() < eyeX);
        drag(w - 100);
        assertTrue(v(R.id.left_eye).getX() > eyeX);
    }

    @Test
    public void untouchedFoodLosesTheFirstStrike() {
        play(R.id.sosiska);
        strike();
        assertTrue(lost());
    }

    @Test
    public void strikeTakesTheFoodByItsCentre() {
        // Each round goes back to the menu, so the second food also checks that a repeated game
        // starts cleanly.
        for (int food : new int[]{R.id.sosiska, R.id.fish}) {
            play(food);
            // The centre is right of the midline, the food's left edge is left of it.
            drag(w / 2 + 10);
            int paw = strike();
            // With the centre right of the midline, only a right paw should end the game, which
            // shows the centre and not the left edge decides.
            assertEquals(paw == R.id.lapa_right, lost());
            idle(1000);
            a.repeatButton(null);
            idle(1000);
        }
    }

    @Test
    public void dodgedStrikesSpeedTheEyesUpToOneSecondAndLongGamesShareMinutes() {
        play(R.id.fish);
        int expected = 5000;
        // Times are zero-padded mm:ss, so string order is time order; the loop dodges until 01:05.
        while (text(R.id.time).compareTo("01:05") < 0) {
            int paw = strike();
            // The food goes to the side opposite the paw: a left paw sends it to w - 100, a right
            // paw to 100.
            drag(paw == R.id.lapa_left ? w - 100 : 100);
            assertFalse(lost());
            // Each dodge cuts the eye cycle by 500 ms down to a floor of 1000: 5000, 4500, and so
            // on, reaching 1000 after eight dodges and staying there.
            expected = Math.max(1000, expected - 500);
            assertEquals(expected, v(R.id.left_eye).getAnimation().getDuration());
        }
        int paw = strike();
        // This time the food goes to the paw's own side, ending the game.
        drag(paw == R.id.lapa_left ? 100 : w - 100);
        assertTrue(lost());
        idle(1000);
        // Past a minute, iplay is filled with the whole mm:ss string, while the short game below
        // fills it with the seconds as an int.
        assertEquals(String.format(a.getString(R.string.iplay), text(R.id.time)), text(R.id.share_text));
        assertTrue(text(R.id.share_text).contains("01:0"));
    }

    /**
     * After the menu fade, checks the game's views are reset, then idles six more seconds so a
     * leftover timer or strike could bring the card back; it must stay hidden.
     */
    void assertMenuIsBack() {
        idle(1000);
        assertEquals(View.VISIBLE, v(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.share_layout).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.time).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.lapa_left).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.lapa_right).getVisibility());
        assertEquals("00:00", text(R.id.time));
        idle(6000);
        assertEquals(View.INVISIBLE, v(R.id.share_layout).getVisibility());
    }

    @Test
    public void lostGameShowsTheCardThenPlaysAgain() {
        play(R.id.sosiska);
        drag(100);
        View sosiska = v(R.id.sosiska);
        // Strikes until one ends the game, with no limit beyond strike's own ten seconds per paw.
        while (!lost()) {
            strike();
        }
        idle(1000);
        assertEquals(String.format(a.getString(R.string.iplay), Integer.parseInt(text(R.id.time).substring(3))),
                text(R.id.share_text));
        // The card view is square, and the bitmap taken of it has the same side.
        int side = v(R.id.share_inner).getWidth();
        assertEquals(side, v(R.id.share_inner).getHeight());
        assertEquals(side, a.bitmap_share.getWidth());
        assertEquals(side, a.bitmap_share.getHeight());

        a.shareRepeat(null);
        assertMenuIsBack();
        // The sausage is back on the midline, within one pixel.
        assertEquals(w / 2, sosiska.getX() + sosiska.getWidth() / 2, 1);
    }

    @Test
    public void repeatButtonAndBackDuringAGameGoBackToTheMenu() {
        play(R.id.fish);
        drag(100);
        idle(2000);
        a.repeatButton(null);
        assertMenuIsBack();
        play(R.id.fish);
        drag(100);
        idle(2000);
        a.onBackPressed();
        assertMenuIsBack();
        assertFalse(a.isFinishing());
    }

    @Test
    public void backOnTheMenuLeavesTheApp() {
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Loses a game whose food is never touched, and waits for the share card. */
    void finished() {
        play(R.id.sosiska);
        strike();
        idle(2000);
    }

    @Test
    public void finishesAndRepeatsShowAdsByTheCountOfGames() {
        finished();
        assertEquals(1, ShadowLog.getLogsForTag("GAdv").size());
        a.shareRepeat(null);
        idle(2000);
        assertEquals(1, ShadowLog.getLogsForTag("GAdv").size());
        finished();
        // Index 0 is the launch's data request, so index 1 is the first SendStat ad.
        assertEquals("ad shows after 1600 ms", ShadowLog.getLogsForTag("SendStat").get(1).msg);
        a.shareRepeat(null);
        idle(2000);
        assertEquals(2, ShadowLog.getLogsForTag("GAdv").size());
    }

    @Test
    public void moreGamesOpensTheStoreOrElseItsWebAddress() {
        a.button2_start(null);
        assertEquals("market://search?q=pub:IxriTec", shadowOf(a).getNextStartedActivity().getDataString());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:IxriTec"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on and only the browser registered for the web intent, the market
        // intent cannot be started, so the web address is opened instead.
        shadowOf(a.getApplication()).checkActivities(true);
        a.button2_start(null);
        assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void overlaysTakeTaps() {
        for (int id : new int[]{R.id.loading, R.id.menu, R.id.inner, R.id.share_layout, R.id.tutorial_layout}) {
            // performClick returns true only when a click listener is set, so each overlay takes
            // taps itself.
            assertTrue(v(id).performClick());
        }
    }

    @Test
    public void anglesAndTimesFollowTheirRules() {
        // Angles run from the first point relative to the second, in degrees from +x: 0, 90, 180
        // and 270 for +x, +y, -x and -y.
        assertEquals(0, a.getAngle(10, 5, 0, 5), 0.001);
        assertEquals(90, a.getAngle(0, 10, 0, 0), 0.001);
        assertEquals(180, a.getAngle(-10, 0, 0, 0), 0.001);
        assertEquals(270, a.getAngle(0, -10, 0, 0), 0.001);
        assertEquals("00:59", a.secToTime(59));
        assertEquals("02:05", a.secToTime(125));
        // Hours are dropped: 3725 s is 1 h 2 min 5 s and shows as 02:05.
        assertEquals("02:05", a.secToTime(3725));
    }

    /**
     * The text every share path sends: the card text, then the inapp, app name, hash and link
     * strings, joined by spaces.
     */
    String sharerText() {
        return text(R.id.share_text) + " " + a.getString(R.string.inapp) + " " + a.getString(R.string.app_name)
                + " " + a.getString(R.string.hash) + " " + a.getString(R.string.share_link);
    }

    Bitmap decode(Uri uri) throws Exception {
        return BitmapFactory.decodeStream(a.getContentResolver().openInputStream(uri));
    }

    @Test
    public void vkLogsInThenShowsItsShareDialogWithTheTextAndCard() {
        finished();
        a.shareVk(null);
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VKServiceActivity.class.getName(), login.getComponent().getClassName());
        // Hands the login back as successful with a token in the extra VK reads, so
        // activityResultVK goes on to show the dialog.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=token&user_id=1&expires_in=0"));
        // Lets the dialog's fragment transaction run.
        idle(100);
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                a.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(sharerText(), ((TextView) dialog.getDialog().findViewById(com.vk.sdk.R.id.shareText)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) dialog.getDialog().findViewById(com.vk.sdk.R.id.imagesContainer)).getChildCount());
    }

    @Test
    public void shareSheetCarriesTheTextAndTheCard() throws Exception {
        finished();
        a.shareShare(null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(sharerText(), send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a content URI the resolver can open, decoding to the card's width.
        assertEquals(a.bitmap_share.getWidth(), decode((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getWidth());
    }

    @Test
    public void instagramGetsTheCard() throws Exception {
        finished();
        a.shareIn(null);
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals("com.instagram.android", in.getPackage());
        assertEquals(a.bitmap_share.getHeight(), decode((Uri) in.getParcelableExtra(Intent.EXTRA_STREAM)).getHeight());
    }

    @Test
    public void saveWritesTheCardToTheGallery() throws Exception {
        finished();
        a.shareSave(null);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        byte[] png = Files.readAllBytes(saved[0].toPath());
        Bitmap card = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(a.bitmap_share.getWidth(), card.getWidth());
        assertEquals(a.bitmap_share.getHeight(), card.getHeight());
        assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareButtonsDoNothingDuringATransition() {
        finished();
        a.shareRepeat(null);
        a.shareShare(null);
        a.shareIn(null);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
