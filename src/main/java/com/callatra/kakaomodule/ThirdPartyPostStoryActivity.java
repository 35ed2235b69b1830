/*
 * Shows the bitmap passed in the launching intent above an editable text field, and when the post
 * view is clicked it returns the typed text in the result intent and closes.
 */
package com.callatra.kakaomodule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.kakao.api.Kakao;

/**
 * Story edit screen that Kakao.startPostStoryActivity opens for SendStory: the picture, a text
 * field and a Post button. Post returns RESULT_OK with the text; Back returns RESULT_CANCELED.
 * Views are looked up by name, as the rest of the module does.
 */
public class ThirdPartyPostStoryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are resolved by name at run time through getIdentifier, so renaming
		// post_story, story_image, story_text or story_post in the resources breaks this screen
		// without a compile error.
		setContentView(getResources().getIdentifier("post_story", "layout", getPackageName()));

		Bitmap bitmap = getIntent().getParcelableExtra(Kakao.EXTRA_BITMAP);
		((ImageView)findViewById(getViewId("story_image"))).setImageBitmap(bitmap);

		// Final so the click listener can read it; the text is read at click time, not at
		// creation.
		final EditText text = (EditText)findViewById(getViewId("story_text"));
		findViewById(getViewId("story_post")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(Kakao.EXTRA_CONTENT, text.getText().toString()));
				finish();
			}
		});
	}

	/**
	 * Resolves a view id by name in this package, the same way the layout was found.
	 */
	private int getViewId(String name) {
		return getResources().getIdentifier(name, "id", getPackageName());
	}
}
