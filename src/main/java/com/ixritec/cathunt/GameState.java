package com.ixritec.cathunt;

import android.app.Activity;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Moves the screens from one step of the game to the next and tells the callback when each move
 * has ended: menu → food choice → game → share screen → menu.
 */
public class GameState {

    public interface GameStateCallback {
        void onStartGameEnd();

        void onChooseGameEnd();

        void onFinishGameEnd();

        void onRepeatGameEnd();
    }

    private final Activity activity;
    private GameStateCallback callback;

    public GameState(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(GameStateCallback callback) {
        this.callback = callback;
    }

    /** The menu fades out and stays INVISIBLE while a game is on screen; the food choice fades in. */
    public void startGame() {
        show(R.id.inner, null);
        hide(R.id.menu, new Runnable() {
            @Override
            public void run() {
                callback.onStartGameEnd();
            }
        });
    }

    /** The food choice fades out, leaving the table with the chosen food. */
    public void chooseGame() {
        hide(R.id.inner, new Runnable() {
            @Override
            public void run() {
                callback.onChooseGameEnd();
            }
        });
    }

    /** The share screen fades in. */
    public void finishGame() {
        show(R.id.share_layout, new Runnable() {
            @Override
            public void run() {
                callback.onFinishGameEnd();
            }
        });
    }

    /** The menu fades in over the game; the share screen and the food choice go away beneath it. */
    public void repeatGame() {
        show(R.id.menu, new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
                activity.findViewById(R.id.inner).setVisibility(View.INVISIBLE);
                callback.onRepeatGameEnd();
            }
        });
    }

    private void show(int id, Runnable end) {
        activity.findViewById(id).setVisibility(View.VISIBLE);
        play(Techniques.FadeIn, id, end);
    }

    private void hide(final int id, final Runnable end) {
        play(Techniques.FadeOut, id, new Runnable() {
            @Override
            public void run() {
                activity.findViewById(id).setVisibility(View.INVISIBLE);
                end.run();
            }
        });
    }

    private void play(Techniques technique, int id, final Runnable end) {
        YoYo.with(technique).duration(500).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null) {
                    end.run();
                }
            }
        }).playOn(activity.findViewById(id));
    }
}
