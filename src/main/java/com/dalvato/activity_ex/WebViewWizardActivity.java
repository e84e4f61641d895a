/*
 * Shows a wizard page in a WebView, loading either a localized asset file or a URL taken from the
 * launching intent. onCreate reads the "id", "title", "file" and "url" extras, assigns the prev
 * and next buttons to the inherited wizard fields before calling activeButtons(), and attaches a
 * WebViewClient. That client fades the progress bar in when a page starts and out when it
 * finishes, through setVisibility.
 */
package com.dalvato.activity_ex;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.Locale;

import uk.co.ee.clonephone.R;

/**
 * Class used to open and display a text in a web view.
 * 
 */
public class WebViewWizardActivity extends WizardActivity {
	private static final String TAG = WebViewWizardActivity.class.getSimpleName() + " - ";

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view_wizard);

		Button buttonBack = (Button) findViewById(R.id.button_prev);

		Intent intent = getIntent();

		int screenId = intent.getIntExtra("id", -1);

		// A missing id (-1) or id 0 hides the back button; only a later screen assigns it to
		// mButtonPrev.
		if (screenId > 0) {
			mButtonPrev = buttonBack;
		} else
			buttonBack.setVisibility(View.GONE);

		int titleId = intent.getIntExtra("title", -1);

		// A missing extra gives -1, so the layout's own title text is left unchanged.
		if (titleId > 0) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(getString(titleId));
		}

		mButtonNext = (Button) findViewById(R.id.button_next);

		activeButtons();

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				WebViewWizardActivity.setVisibility(progressBar, View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				WebViewWizardActivity.setVisibility(progressBar, View.GONE);

			}
		});

		String lang = Locale.getDefault().getLanguage();
		String fileName = null;

		String baseFileName = intent.getStringExtra("file");

		if (baseFileName != null) {

			// Example: language "fr" and file "terms.html" give "fr/terms.html"; if opening that
			// asset throws, "en/terms.html" is used without being checked.
			fileName = lang + "/" + baseFileName;

			AssetManager assetManager = getAssets();

			// fall back to the english asset when the localized one is missing
			try {
				assetManager.open(fileName);
			} catch (IOException e) {
				fileName = "en/" + baseFileName;
			}

			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onCreate fileName=" + fileName);
			webView.loadUrl("file:///android_asset/" + fileName);
		} else {
			// With no "file" extra, the "url" extra is loaded as given.
			String url = intent.getStringExtra("url");
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "onCreate url=" + url);
			webView.loadUrl(url);
		}
	}

	/**
	 * 
	 * Manage animation of the progress when set visibility each time visibility is different from the current one
	 * builtin animation is used
	 * 
	 * @param visibility
	 */
	protected static void setVisibility(View v, int visibility) {
		// Nothing happens when the view already has this visibility, so repeated page events do
		// not replay the fade.
		if (v.getVisibility() != visibility) {
			Animation sAnimFadeOut = null;
			Animation sAnimFadeIn = null;
			Animation anim = null;
			int fadeOutCached = 0;
			int fadeInCached = 0;

			// GONE and INVISIBLE both use the platform fade-out, and any other value uses the
			// platform fade-in.
			if (visibility == View.GONE || visibility == View.INVISIBLE) {
				if (fadeOutCached == 0)
					sAnimFadeOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);

				anim = sAnimFadeOut;

			} else {
				if (fadeInCached == 0)
					sAnimFadeIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);

				anim = sAnimFadeIn;
			}

			v.startAnimation(anim);
			v.setVisibility(visibility);
		}

	}

}
