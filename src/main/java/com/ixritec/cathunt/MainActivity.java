/*
 * Runs a one-screen reflex game in which the player drags a fish or sausage while a cat's eyes
 * grow until a paw strikes from a random side; food on that paw's half of the screen ends the
 * round. onCreate sizes every sprite from the display and bitmap aspect ratios, and the touch
 * listener moves the food and shifts the eyes. Every phase change goes through GameState and comes
 * back in an on…End callback: start, choose, finish and repeat. The yesClick flag is cleared when
 * an action begins and set again in those callbacks or when the paw animation ends, so overlapping
 * taps are ignored. A Handler-driven timer counts the seconds of play, and the finished result is
 * captured as a bitmap for sharing.
 */
package com.ixritec.cathunt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Receives GameState's end-of-phase callbacks; each one reopens input by setting yesClick back to
 * true.
 */
public class MainActivity extends ActionBarActivity implements GameState.GameStateCallback {

    private MainPagerAdapter pagerAdapter;
    private List<View> pages;
    private int displayW;
    private int displayH;
    /**
     * Height-over-width ratios of the fish and sausage bitmaps, kept as fields because the share
     * image is resized with them after onCreate.
     */
    private float fishRatio, sosiskaRatio;
    /**
     * shw and shh copy the display size; share_w is the side of the square share panel, worked out
     * once in onCreate.
     */
    private int shw, shh, share_w;
    /**
     * Input gate: set false by each action that starts an animation or state change, and true
     * again when that step reports its end, so a second tap in between does nothing.
     */
    private boolean yesClick = true;
    /**
     * startGame is true until the first start captures the sprites' home positions. endGame stops
     * the touch listener once a round is lost. firstTouch records whether the player has pressed
     * on the play area this round.
     */
    private boolean startGame = true, endGame = false, rbb = true, firstTouch = false;
    private ViewPager viewPager = null;
    private IconPageIndicator iconPageIndicator;
    private ScaleAnimation left_eyeAnim, right_eyeAnim;
    /**
     * left_eye, right_eye, sospos and fishpos hold home positions captured in startGame().
     * localpos is reused on each touch event, first as the touch point and then as its offset from
     * the screen centre.
     */
    private PointF left_eye =new PointF(), right_eye =new PointF(), localpos =new PointF(), sospos =new PointF(), fishpos =new PointF();
    private String sharerText, share_link = "";
    /**
     * time counts elapsed seconds; duration is the eye-growth time in ms, which starts at 5000 and
     * is shortened after each dodged paw.
     */
    private int countGames = 0, time = 0, duration = 5000;
    private float angle = 0;
    /**
     * Runs timerRun on the main thread, so its view updates are allowed.
     */
    final Handler timerHdl = new Handler();

    public SFun sFun;
    public GameState gameState;
    public GAdv adV;
    public SendStat WAStat;
    public Share shareAll;

    public Bitmap bitmap_share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before content is set, which is why these calls
        // come ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Helper objects are built before any handler can fire, since the share, ad and stats
        // calls below depend on them.
        shareAll = new Share(this);
        adV = new GAdv(this);
        WAStat = new SendStat(this);
        WAStat.requestData();
        sFun = new SFun(this);

        // Registering this activity as the callback links GameState's phase ends back to the
        // on…End methods further down.
        gameState = new GameState(this);
        gameState.setCallback(this);

        share_link = getResources().getString(R.string.share_link);

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;
        Log.d("display", String.valueOf(displayW)+" "+String.valueOf(displayH));

        // Every later size is a fraction of these pixel dimensions, so the layout scales with the
        // screen rather than with density.
        shw = displayW; shh = displayH;

        ((TextView) findViewById(R.id.share_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayW * 0.035));
        // The tutorial is a square whose side is 90% of the display height, e.g. 972 px on a
        // 1080-px-high display.
        findViewById(R.id.tutorial).getLayoutParams().width = (int)(displayH*0.9);
        findViewById(R.id.tutorial).getLayoutParams().height = (int)(displayH*0.9);

        // The pager gets a single page: a centred white TextView holding the tutorial text, with
        // its size at 5% of the display width.
        pages = new ArrayList<>();
        TextView textView = new TextView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.white_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayW*0.05));
        textView.setLayoutParams(lp);
        textView.setText(getString(R.string.tutor1));
        pages.add(textView);

        pagerAdapter = new MainPagerAdapter(pages);

        //ViewPager
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        BitmapDrawable button1Drawable, button2Drawable, fishDrawable, sosiskaDrawable, eyeDrawable, blikiDrawable, lapaDrawable, tableDrawable;
        float button1Ratio, button2Ratio, eyeRatio, blikiRatio, lapaRatio, tableRatio;

        // Each ratio is bitmap height over width, so a view given width W gets height W*ratio and
        // keeps the image's shape; a 400x200 button at 30% of 1080 px comes out 324x162.
        button1Drawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.button11);
        button1Ratio = (float) button1Drawable.getBitmap().getHeight() / (float) button1Drawable.getBitmap().getWidth();
        button2Drawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.button21);
        button2Ratio = (float) button2Drawable.getBitmap().getHeight() / (float) button2Drawable.getBitmap().getWidth();
        fishDrawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.fish);
        fishRatio = (float) fishDrawable.getBitmap().getHeight() / (float) fishDrawable.getBitmap().getWidth();
        sosiskaDrawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.sosiska);
        sosiskaRatio = (float) sosiskaDrawable.getBitmap().getHeight() / (float) sosiskaDrawable.getBitmap().getWidth();
        eyeDrawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.eye);
        eyeRatio = (float) eyeDrawable.getBitmap().getHeight() / (float) eyeDrawable.getBitmap().getWidth();
        blikiDrawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.bliki);
        blikiRatio = (float) blikiDrawable.getBitmap().getHeight() / (float) blikiDrawable.getBitmap().getWidth();
        lapaDrawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.lapa_left);
        lapaRatio = (float) lapaDrawable.getBitmap().getHeight() / (float) lapaDrawable.getBitmap().getWidth();
        tableDrawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.table);
        tableRatio = (float) tableDrawable.getBitmap().getHeight() / (float) tableDrawable.getBitmap().getWidth();

        findViewById(R.id.button1_start).getLayoutParams().width = (int)(displayW*0.3);
        findViewById(R.id.button1_start).getLayoutParams().height = (int)(displayW*0.3*button1Ratio);

        findViewById(R.id.button2_start).getLayoutParams().width = (int)(displayW*0.3);
        findViewById(R.id.button2_start).getLayoutParams().height = (int)(displayW*0.3*button2Ratio);

        findViewById(R.id.fish).getLayoutParams().width = (int)(displayW*0.3);
        findViewById(R.id.fish).getLayoutParams().height = (int)(displayW*0.3*fishRatio);

        findViewById(R.id.sosiska).getLayoutParams().width = (int)(displayW*0.3);
        findViewById(R.id.sosiska).getLayoutParams().height = (int)(displayW*0.3*sosiskaRatio);

        // The eyes are 2% of the width, sit 55% of the way down and are inset 40% from opposite
        // sides. Their resulting positions become the rest points the touch handler offsets from.
        RelativeLayout.LayoutParams left_eyel = (RelativeLayout.LayoutParams) (findViewById(R.id.left_eye)).getLayoutParams();
        left_eyel.width = (int)(displayW*0.02);
        left_eyel.height = (int)(displayW*0.02*eyeRatio);
        left_eyel.topMargin = (int)(displayH*0.55);
        left_eyel.leftMargin = (int)(displayW*0.4);
        findViewById(R.id.left_eye).setLayoutParams(left_eyel);

        RelativeLayout.LayoutParams right_eyel = (RelativeLayout.LayoutParams) (findViewById(R.id.right_eye)).getLayoutParams();
        right_eyel.width = (int)(displayW*0.02);
        right_eyel.height = (int)(displayW*0.02*eyeRatio);
        right_eyel.topMargin = (int)(displayH*0.55);
        right_eyel.rightMargin = (int)(displayW*0.4);
        findViewById(R.id.right_eye).setLayoutParams(right_eyel);

        RelativeLayout.LayoutParams bliki = (RelativeLayout.LayoutParams) (findViewById(R.id.bliki)).getLayoutParams();
        bliki.width = (int)(displayW*0.25);
        bliki.height = (int)(displayW*0.25*blikiRatio);
        bliki.topMargin = (int)(displayH*0.55);
        findViewById(R.id.bliki).setLayoutParams(bliki);

        // The table spans the full width. The paws below get a bottom margin equal to the table's
        // height, so they rise from its top edge.
        RelativeLayout.LayoutParams table = (RelativeLayout.LayoutParams) (findViewById(R.id.table)).getLayoutParams();
        table.width = displayW;
        table.height = (int)(displayW*tableRatio);
        findViewById(R.id.table).setLayoutParams(table);

        RelativeLayout.LayoutParams lapa_left = (RelativeLayout.LayoutParams) (findViewById(R.id.lapa_left)).getLayoutParams();
        lapa_left.width = (int)(displayW*0.17);
        lapa_left.height = (int)(displayW*0.17*lapaRatio);
        lapa_left.bottomMargin = (int)(displayW*tableRatio);
        lapa_left.leftMargin = (int)(displayW*0.08);
        findViewById(R.id.lapa_left).setLayoutParams(lapa_left);

        RelativeLayout.LayoutParams lapa_right = (RelativeLayout.LayoutParams) (findViewById(R.id.lapa_right)).getLayoutParams();
        lapa_right.width = (int)(displayW*0.17);
        lapa_right.height = (int)(displayW*0.17*lapaRatio);
        lapa_right.bottomMargin = (int)(displayW*tableRatio);
        lapa_right.rightMargin = (int)(displayW*0.08);
        findViewById(R.id.lapa_right).setLayoutParams(lapa_right);

        RelativeLayout.LayoutParams share_inner = (RelativeLayout.LayoutParams) (findViewById(R.id.share_inner)).getLayoutParams();
        // The share panel is square, sized from the screen height less its own vertical margins
        // and a further 50 px.
        share_w = shh-share_inner.topMargin-share_inner.bottomMargin-50;
        share_inner.width = share_w;
        share_inner.height = share_w;
        findViewById(R.id.share_inner).setLayoutParams(share_inner);

        // These listeners do nothing, but attaching them makes the overlay layouts clickable, so a
        // tap on an overlay is consumed there and does not reach the views beneath it.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.inner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.share_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.tutorial_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Handles the drag. Coordinates come from the eat view's event, and the visible food is
        // centred under the finger by subtracting half its width and height.
        findViewById(R.id.eat).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once a round has ended, touches are ignored and the food stays where it was
                // caught.
                if (!endGame) {
                    localpos.x = event.getX();
                    localpos.y = event.getY();
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            // Any press marks the round as touched. Without it newLapa ends the
                            // round on the first strike, whatever the food's position.
                            if (!firstTouch) { firstTouch=true; }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Only one food is visible, chosen in fishChoose or sosiskaChoose, so
                            // at most one branch moves a sprite.
                            if (findViewById(R.id.sosiska).getVisibility() == View.VISIBLE) {
                                findViewById(R.id.sosiska)
                                        .setX(localpos.x - findViewById(R.id.sosiska).getWidth() / 2);
                                findViewById(R.id.sosiska)
                                        .setY(localpos.y - findViewById(R.id.sosiska).getHeight() / 2);
                            } else if (findViewById(R.id.fish).getVisibility() == View.VISIBLE){
                                findViewById(R.id.fish)
                                        .setX(localpos.x - findViewById(R.id.fish).getWidth() / 2);
                                findViewById(R.id.fish)
                                        .setY(localpos.y - findViewById(R.id.fish).getHeight() / 2);
                            }
                            // Eyes follow the food relative to the screen centre
                            localpos.x = localpos.x-displayW/2;
                            localpos.y = localpos.y-displayH/2;
                            // Offsets are scaled to 2% horizontally and 3% vertically from the
                            // saved rest points. On a 1080x1920 display a touch at (1000, 500)
                            // gives an offset of (460, -460), so the eyes move about 9.2 px right
                            // and 13.8 px up; the y also adds half the eye's height.
                            float ldx = (float) (left_eye.x+localpos.x*0.02);
                            float rdx = (float) (right_eye.x+localpos.x*0.02);
                            float ldy = (float) (left_eye.y + findViewById(R.id.left_eye).getHeight()/2 + localpos.y*0.03);
                            float rdy = (float) (right_eye.y + findViewById(R.id.right_eye).getHeight()/2 + localpos.y*0.03);
                            Log.d("eyes", String.valueOf(findViewById(R.id.left_eye).getX()) + " " + String.valueOf(findViewById(R.id.left_eye).getY()));
                            findViewById(R.id.left_eye).setX(ldx);
                            findViewById(R.id.left_eye).setY(ldy);
                            findViewById(R.id.right_eye).setX(rdx);
                            findViewById(R.id.right_eye).setY(rdy);
                            break;
                    }
                }
                // Returning true for every event keeps the gesture on this view, so ACTION_MOVE
                // events keep arriving after ACTION_DOWN.
                return true;
            }
        });
    }

    public void repeatButton(View v) {
        repeat();
    }

    public void button1_start(View v) {
        startGame();
    }

    public void button2_start(View v) {
        // Only acts while no other action is running.
        if (yesClick) {
            try {
                // Tries the store app's URI first; if no activity can handle it, the catch opens
                // the same search over http in whatever handles web links.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:IxriTec")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/search?q=pub:IxriTec")));
            }
        }
    }

    public void closeTutorial(View v){
        // After the fade finishes the tutorial is hidden, and then the timer and eye growth start,
        // the same steps onChooseGameEnd skips on a first launch.
        YoYo.with(Techniques.FadeOut).duration(500).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.tutorial_layout).setVisibility(View.INVISIBLE);
                timerHdl.post(timerRun);
                eyes_anim(duration);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(findViewById(R.id.tutorial_layout));
    }

    public void fishChoose(View v){
        if (yesClick) {
            // Closes the gate until onChooseGameEnd reopens it. The fish is shown and the sausage
            // hidden, which tells the touch and catch logic which sprite is in play.
            yesClick = false;
            findViewById(R.id.fish).setVisibility(View.VISIBLE);
            findViewById(R.id.sosiska).setVisibility(View.INVISIBLE);
            ((ImageView) findViewById(R.id.share_img)).setImageResource(R.mipmap.fish);
            // chooseGame is called before the share image is resized, but the resize is
            // synchronous and finishes before the callback can reopen input.
            gameState.chooseGame();
            // The share image is 30% of the share panel's side, with its height following the
            // fish's aspect ratio.
            RelativeLayout.LayoutParams share_img = (RelativeLayout.LayoutParams) (findViewById(R.id.share_img)).getLayoutParams();
            share_img.width = (int)(share_w*0.3);
            share_img.height = (int)(share_w*0.3*fishRatio);
            findViewById(R.id.share_img).setLayoutParams(share_img);
        }
    }

    public void sosiskaChoose(View v){
        if (yesClick) {
            yesClick = false;
            findViewById(R.id.fish).setVisibility(View.INVISIBLE);
            findViewById(R.id.sosiska).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.share_img)).setImageResource(R.mipmap.sosiska);
            // Mirrors fishChoose with the sausage visible and its ratio used for the share image.
            gameState.chooseGame();
            RelativeLayout.LayoutParams share_img = (RelativeLayout.LayoutParams) (findViewById(R.id.share_img)).getLayoutParams();
            share_img.width = (int)(share_w*0.3);
            share_img.height = (int)(share_w*0.3*sosiskaRatio);
            findViewById(R.id.share_img).setLayoutParams(share_img);
        }
    }

    public void eyes_anim (int duration) {
        // Both eyes double in size about their own centres over the given duration. fillAfter
        // keeps them enlarged when the animation ends.
        left_eyeAnim = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Only the left eye has a listener. Its end is what triggers the strike, and the right
        // eye, with the same duration, is just for show.
        left_eyeAnim.setFillAfter(true);
        left_eyeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After onRepeatGameEnd resets startGame to true and clears the eyes, an animation
                // end arriving then starts no strike.
                if (!startGame) {
                    catchEat();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        left_eyeAnim.setDuration(duration);

        right_eyeAnim = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        right_eyeAnim.setFillAfter(true);
        right_eyeAnim.setDuration(duration);

        // Before the first start the animations are built but not run, so no strike can be
        // scheduled from the menu.
        if (!startGame) {
            findViewById(R.id.left_eye).startAnimation(left_eyeAnim);
            findViewById(R.id.right_eye).startAnimation(right_eyeAnim);
        }
    }

    public void catchEat(){
        // Entry is gated so that a strike already in progress cannot start a second paw.
        if (yesClick) {
            // Clearing the enlarged eyes returns them to normal size before the paw appears.
            findViewById(R.id.left_eye).clearAnimation();
            findViewById(R.id.right_eye).clearAnimation();
            yesClick = false;
            // Each strike picks a side at random with equal odds, left or right.
            Random rnd = new Random();
            if (rnd.nextBoolean()) {
                findViewById(R.id.lapa_left).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInUp).duration(200).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Input opens again only after the 200 ms slide-up, and newLapa then
                        // receives 1 for the left paw or 2 for the right.
                        yesClick = true;
                        newLapa(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(findViewById(R.id.lapa_left));
            } else {
                findViewById(R.id.lapa_right).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInUp).duration(200).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        yesClick = true;
                        newLapa(2);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(findViewById(R.id.lapa_right));
            }
        }
    }

    /**
     * Settles a strike. The round ends if the food's centre is on the striking paw's half of the
     * screen, or if the player never touched. Otherwise the paw slides down, duration drops by 500
     * ms without going under 1000, and the eyes grow again.
     */
    private void newLapa (int lapa){
        // With no touch this round, any strike ends the game.
        if (!firstTouch) {
            myfinish();
        } else {
            if (findViewById(R.id.sosiska).getVisibility() == View.VISIBLE) {
                if (lapa == 1) {
                    // Left paw: the food is caught when its centre is at or left of the middle. On
                    // a 1080-px width, a 300-px sausage at x=380 has its centre at 530, which is
                    // at most 540, so it is caught. The exact middle counts as caught for either
                    // paw.
                    if (findViewById(R.id.sosiska).getX() + findViewById(R.id.sosiska).getWidth()/2 <= displayW / 2) {
                        myfinish();
                    } else {
                        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(findViewById(R.id.lapa_left));
                        // Shortening works out as 5000, 4500, ... down to 1000 after eight
                        // escapes, then stays at 1000, since the check requires more than 1000
                        // before subtracting.
                        if (duration > 1000)
                            duration = duration - 500;
                        eyes_anim(duration);
                    }
                } else {
                    if (findViewById(R.id.sosiska).getX() + findViewById(R.id.sosiska).getWidth() / 2 >= displayW / 2) {
                        myfinish();
                    } else {
                        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(findViewById(R.id.lapa_right));
                        if (duration > 1000)
                            duration = duration - 500;
                        eyes_anim(duration);
                    }
                }
            } else if (findViewById(R.id.fish).getVisibility() == View.VISIBLE){
                // Same rules as the sausage branch, applied to the fish sprite.
                if (lapa == 1) {
                    // Like the sausage, the fish is taken by its centre.
                    if (findViewById(R.id.fish).getX() + findViewById(R.id.fish).getWidth() / 2 <= displayW / 2) {
                        myfinish();
                    } else {
                        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(findViewById(R.id.lapa_left));
                        if (duration > 1000)
                            duration = duration - 500;
                        eyes_anim(duration);
                    }
                } else {
                    if (findViewById(R.id.fish).getX() + findViewById(R.id.fish).getWidth() / 2 >= displayW / 2) {
                        myfinish();
                    } else {
                        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(findViewById(R.id.lapa_right));
                        if (duration > 1000)
                            duration = duration - 500;
                        eyes_anim(duration);
                    }
                }
            }
        }
    }

    public String secToTime(int time) {
        // Minutes come from the remainder within an hour and seconds from the remainder within a
        // minute, both zero-padded. 125 gives "02:05"; the hour part is dropped, so 3725 also
        // gives "02:05".
        int minutes = time % 3600 / 60;
        int seconds = time % 60;

        return String.format("%02d", minutes)
                + ":" +
                String.format("%02d", seconds);
    }

    /**
     * Ends a round once: stops the timer, counts the game, blocks further dragging, builds the
     * share text, may show an ad and hands off to GameState, whose onFinishGameEnd reopens input.
     */
    public void myfinish () {
        if (yesClick) {
            yesClick = false;
            timerHdl.removeCallbacks(timerRun);
            countGames += 1;
            endGame = true;
            String st = secToTime(time);
            // Under a minute the result is the bare number of seconds, e.g. "42" instead of
            // "00:42".
            if (time < 60) {
                st = String.valueOf(time);
            }
            sharerText = String.format(getString(R.string.iplay), st) + " " + getString(R.string.inapp) + " " + getString(R.string.app_name) + " " + getString(R.string.hash) + " " + share_link;
            ((TextView) findViewById(R.id.share_text)).setText(String.format(getString(R.string.iplay), st));
            // The second finished game goes to WAStat with 1600. Every odd-numbered one, the 1st,
            // 3rd, 5th and so on, goes to adV with 600, so from the 4th on even games show nothing
            // here.
            if (countGames == 2) {
                WAStat.showAD(1600);
            } else if (countGames % 2 != 0){ //For ADVERTISING
                adV.showAD(600);
            }
            // finishGame is called last so the share text and label are already set when the share
            // panel is captured in onFinishGameEnd.
            gameState.finishGame();
        }
    }

    /**
     * Starts from the menu, gated by yesClick. Home positions are captured once while startGame is
     * true; they are read from the laid-out views, so this must run after layout, as it does from
     * a button tap.
     */
    public void startGame () {
        if (yesClick) {
            yesClick = false;
            // Clearing the flag here is what lets eyes_anim run and its listener call catchEat.
            if (startGame) {
                startGame = false;
                left_eye.x = findViewById(R.id.left_eye).getX();
                left_eye.y = findViewById(R.id.left_eye).getY();
                right_eye.x = findViewById(R.id.right_eye).getX();
                right_eye.y = findViewById(R.id.right_eye).getY();
                sospos.x = findViewById(R.id.sosiska).getX();
                sospos.y = findViewById(R.id.sosiska).getY();
                fishpos.x = findViewById(R.id.fish).getX();
                fishpos.y = findViewById(R.id.fish).getY();
            }
            // onStartGameEnd reopens input when GameState reports this step done.
            gameState.startGame();
        }
    }

    /**
     * Returns to a fresh round. The timer stops at once, and GameState's repeat step ends in
     * onRepeatGameEnd, which restores positions and counters.
     */
    public void repeat () {
        if (yesClick) {
            yesClick = false;
            angle = 0;
            timerHdl.removeCallbacks(timerRun);
            // With an even count, including 0 before any game has finished, adV shows an ad at 600
            // on the way back.
            if (countGames % 2 == 0) { //For ADVERTISING
                adV.showAD(600);
            }
            gameState.repeatGame();
        }
    }

    /**
     * Adds one second, updates the label and schedules itself again 1000 ms later. Since it is
     * started with post(), the first tick comes straight away and the label reads 00:01 as play
     * begins. Only removeCallbacks stops the chain.
     */
    final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            time += 1;
            ((TextView)findViewById(R.id.time)).setText(secToTime(time));
            // Reposting itself keeps it running, so every path that ends a round or destroys the
            // activity removes it.
            timerHdl.postDelayed(timerRun, 1000);
        }
    };

    /**
     * The four share handlers differ only in the mode string, passing the bitmap and text that
     * myfinish and onFinishGameEnd prepared.
     */
    public void shareVk(View v) {
        if (yesClick) {
            shareAll.shareButtons(bitmap_share, "vk", sharerText);
        }
    }

    public void shareShare(View v) {
        if (yesClick) {
            shareAll.shareButtons(bitmap_share, "share", sharerText);
        }
    }

    public void shareIn(View v) {
        if (yesClick) {
            shareAll.shareButtons(bitmap_share, "in", sharerText);
        }
    }

    public void shareSave(View v) {
        if (yesClick) {
            shareAll.shareButtons(bitmap_share, "save", sharerText);
        }
    }

    public void shareRepeat(View v) {
        repeat();
    }

    @Override
    public void onBackPressed() {
        // An invisible menu means a round or the share screen is showing, so Back restarts the
        // round instead of leaving the activity.
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            repeat();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        shareAll.resumeVK();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        timerHdl.removeCallbacks(timerRun);
        shareAll.destroyVK();
    }

    @Override
    public void onPause(){
        super.onPause();
        shareAll.pauseVK();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        shareAll.activityResultVK(requestCode, resultCode, data);
    }

    /**
     * Runs after GameState's repeat step. It restores every sprite to the positions captured in
     * startGame, resets time, duration, endGame and firstTouch, and hides the paws and the timer
     * label.
     */
    @Override
    public void onRepeatGameEnd() {
        yesClick = true;
        // Set before the eyes are cleared: clearing ends their animation, and its listener strikes
        // while startGame is false.
        startGame = true;
        findViewById(R.id.left_eye).clearAnimation();
        findViewById(R.id.right_eye).clearAnimation();
        findViewById(R.id.left_eye).setX(left_eye.x);
        findViewById(R.id.left_eye).setY(left_eye.y);
        findViewById(R.id.right_eye).setX(right_eye.x);
        findViewById(R.id.right_eye).setY(right_eye.y);
        findViewById(R.id.sosiska).setX(sospos.x);
        findViewById(R.id.sosiska).setY(sospos.y);
        findViewById(R.id.fish).setX(fishpos.x);
        findViewById(R.id.fish).setY(fishpos.y);
        time = 0;
        duration = 5000;
        endGame = false;
        firstTouch = false;
        if (left_eyeAnim != null)
            left_eyeAnim.cancel();
        if (right_eyeAnim != null)
            right_eyeAnim.cancel();
        ((TextView) findViewById(R.id.time)).setText(secToTime(time));
        findViewById(R.id.lapa_left).setVisibility(View.INVISIBLE);
        findViewById(R.id.lapa_right).setVisibility(View.INVISIBLE);
        findViewById(R.id.time).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFinishGameEnd(){
        yesClick = true;
        ((ImageView)findViewById(R.id.share_back)).setImageResource(R.mipmap.share_back2);
        // The share background is swapped to share_back2 only while the drawing cache is read, so
        // the captured bitmap shows that image while the screen keeps share_back.
        findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
        bitmap_share = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
        findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
        ((ImageView)findViewById(R.id.share_back)).setImageResource(R.mipmap.share_back);
    }

    @Override
    public void onChooseGameEnd() {
        yesClick = true;
        findViewById(R.id.time).setVisibility(View.VISIBLE);
        // On later launches the round starts at once. The same stored key is read twice, so the
        // first-launch branch runs only when the key is still empty.
        if (!sFun.getVar("firststart").equals("")) {
            timerHdl.post(timerRun);
            eyes_anim(duration);
        }
        // On the first launch the key is written and the tutorial fades in instead; closeTutorial
        // then starts the timer and eyes.
        if (sFun.getVar("firststart").equals("")) {
            sFun.setVar("firststart", "1");
            findViewById(R.id.tutorial_layout).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).duration(500).playOn(findViewById(R.id.tutorial_layout));
        }
    }

    @Override
    public void onStartGameEnd() {
        yesClick = true;
    }

    /**
     * Returns the direction from centre to target in degrees. atan2 gives a value in -180..180, so
     * (-1,-1) from the origin is -135 and becomes 225, while (0,10) gives 90. Because screen y
     * grows downward, angles turn clockwise on screen.
     */
    public float getAngle(float targetX, float targetY, float centerX, float centerY) {

        float angle = (float) Math.toDegrees(Math.atan2(targetY - centerY, targetX - centerX));

        // Adding 360 to negative results puts every value in the range 0 to below 360.
        if(angle < 0){
            angle += 360;
        }
        Log.d("angle", String.valueOf(angle));

        return angle;
    }
}
