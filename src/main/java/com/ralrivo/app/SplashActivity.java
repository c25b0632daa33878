/*
 * Shows an animated splash for 2.5 seconds and then replaces itself with MainActivity. The logo,
 * glow, text and loader-bar animations run together in one parallel set. A main-thread Handler
 * posts the switch after SPLASH_DELAY, and onDestroy clears that Handler so a splash closed early
 * does not start MainActivity.
 */
package com.ralrivo.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import base.BaseActivity;

/**
 * Tela de Splash Screen com animações.
 */
public class SplashActivity extends BaseActivity {

    /**
     * In milliseconds, this sets both the loader bar's sweep and the delay before MainActivity
     * starts, so the bar reaches its end just as the screen changes.
     */
    private static final int SPLASH_DELAY = 2500;

    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        android.widget.ImageView logo = findViewById(R.id.splashLogo);
        View glow = findViewById(R.id.logoGlow);
        android.widget.TextView titulo = findViewById(R.id.splashTitulo);
        android.widget.TextView tagline = findViewById(R.id.splashTagline);
        View loader = findViewById(R.id.loaderBar);

        // ── Animação do logo: fade + scale + rotação suave ──
        android.animation.ObjectAnimator logoAlpha = android.animation.ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f);
        android.animation.ObjectAnimator logoScaleX = android.animation.ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.3f, 1f);
        android.animation.ObjectAnimator logoScaleY = android.animation.ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.3f, 1f);
        android.animation.ObjectAnimator logoRotation = android.animation.ObjectAnimator.ofFloat(logo, View.ROTATION, -180f, 0f);

        android.animation.AnimatorSet logoAnimSet = new android.animation.AnimatorSet();
        logoAnimSet.playTogether(logoAlpha, logoScaleX, logoScaleY, logoRotation);
        logoAnimSet.setDuration(1000);
        // An overshoot tension of 1.2 lets the logo grow slightly past full size and then settle
        // back at 1.
        logoAnimSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.2f));

        // ── Animação do glow: fade + scale ──
        android.animation.ObjectAnimator glowAlpha = android.animation.ObjectAnimator.ofFloat(glow, View.ALPHA, 0f, 0.4f);
        android.animation.ObjectAnimator glowScaleX = android.animation.ObjectAnimator.ofFloat(glow, View.SCALE_X, 0.5f, 1.5f);
        android.animation.ObjectAnimator glowScaleY = android.animation.ObjectAnimator.ofFloat(glow, View.SCALE_Y, 0.5f, 1.5f);

        android.animation.AnimatorSet glowAnimSet = new android.animation.AnimatorSet();
        glowAnimSet.playTogether(glowAlpha, glowScaleX, glowScaleY);
        glowAnimSet.setDuration(1500);

        // ── Animação do texto: slide up + fade ──
        titulo.setTranslationY(50f);
        tagline.setTranslationY(30f);

        android.animation.ObjectAnimator tituloAlpha = android.animation.ObjectAnimator.ofFloat(titulo, View.ALPHA, 0f, 1f);
        android.animation.ObjectAnimator tituloSlide = android.animation.ObjectAnimator.ofFloat(titulo, View.TRANSLATION_Y, 50f, 0f);

        android.animation.ObjectAnimator taglineAlpha = android.animation.ObjectAnimator.ofFloat(tagline, View.ALPHA, 0f, 1f);
        android.animation.ObjectAnimator taglineSlide = android.animation.ObjectAnimator.ofFloat(tagline, View.TRANSLATION_Y, 30f, 0f);

        android.animation.AnimatorSet textAnimSet = new android.animation.AnimatorSet();
        textAnimSet.playTogether(tituloAlpha, tituloSlide, taglineAlpha, taglineSlide);
        textAnimSet.setDuration(700);
        // With a 600 ms delay and a 700 ms duration, the text finishes at 1300 ms, after the 1000
        // ms logo animation.
        textAnimSet.setStartDelay(600);

        // ── Animação da barra de progresso ──
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The bar is made screen-wide and starts one full width to the left. On a 1080-pixel
        // screen it slides from -1080 to 0, so it seems to fill from left to right over 2500 ms.
        android.animation.ObjectAnimator loaderProgress = android.animation.ObjectAnimator.ofFloat(loader, View.TRANSLATION_X, -screenWidth, 0f);
        loader.getLayoutParams().width = screenWidth;
        loaderProgress.setDuration(SPLASH_DELAY);

        // Inicia todas as animações juntas
        android.animation.AnimatorSet mainAnimSet = new android.animation.AnimatorSet();
        mainAnimSet.playTogether(logoAnimSet, glowAnimSet, textAnimSet, loaderProgress);
        mainAnimSet.start();

        // Vai para a MainActivity após o splash
        handler.postDelayed(() -> {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }, SPLASH_DELAY);
    }

    @Override
    public final void onDestroy() {
        // Clearing all callbacks drops the pending switch if the splash is destroyed before the
        // delay ends.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
