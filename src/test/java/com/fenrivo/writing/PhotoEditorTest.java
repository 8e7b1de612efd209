/*
 * Checks the photo flow of a new-thread Post screen under Robolectric. Before each test the card
 * is prepared, a user is logged in and Post is opened. Photos come in through takePhoto, and
 * PostImgEditor_effect is opened on the first grid photo through tapGridPhoto. Edits are proven by
 * the image sizes read back from the files: takePhoto writes 400x300, and its one left turn leaves
 * 300x400, and every later quarter turn swaps the two sides again. After each editor finishes, the
 * test must pass its result to Post with returnTo before it reads the Post grid.
 */
package com.fenrivo.writing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.fenrivo.app.EffectActivity;
import com.fenrivo.app.R;
import com.fenrivo.ui.Post;
import com.fenrivo.ui.PostImgEditor_effect;
import com.fenrivo.views.FilterOption;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class PhotoEditorTest extends WritingTestBase {

	/**
	 * The Post activity opened before each test; takePhoto, tapGridPhoto and returnTo all act on
	 * it.
	 */
	private Post post;

	@Before
	public void openPostWithSdCard() {
		// The card and the log-in come before Post opens, so Post is created with both already in
		// place.
		prepareSdCard();
		logInAlice();
		post = open(Post.class, new Intent().putExtra("action", 1).putExtra("forumId", 101));
	}

	@Test
	public void cameraPhotoIsEditedThenRotatedInTheGrid() throws Exception {
		String path = takePhoto();
		// takePhoto's left turn has already swapped the 400x300 camera image to 300x400.
		assertSize(path, 300, 400);
		Intent editIntent = tapGridPhoto();
		assertEquals(path, editIntent.getStringExtra("imgPath"));
		PostImgEditor_effect editor = open(PostImgEditor_effect.class, editIntent);
		((ViewGroup) editor.findViewById(R.id.filter_bar_body)).getChildAt(2).performClick();
		// After the filter tap, one right turn takes the same file from 300x400 back to 400x300,
		// which the assert after the save checks.
		editor.findViewById(R.id.post_img_edit_turn_right).performClick();
		editor.findViewById(R.id.post_img_edit_done).performClick();
		returnTo(editIntent, editor);
		assertEquals(PostImgEditor_effect.ACTION_SAVE, shadowOf(editor).getResultIntent().getIntExtra("action", 0));
		assertSize(path, 400, 300);
		// Saving an edited photo must replace its grid entry, not add a second one.
		assertEquals(1, ((GridView) post.findViewById(R.id.post_gridview)).getAdapter().getCount());
	}

	@Test
	public void deletingAPhotoAsksFirst() throws Exception {
		takePhoto();
		Intent editIntent = tapGridPhoto();
		PostImgEditor_effect editor = open(PostImgEditor_effect.class, editIntent);
		editor.findViewById(R.id.post_img_edit_del).performClick();
		// The negative button of the delete question must leave the editor open; only confirming
		// lets it finish with ACTION_DEL.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		editor.findViewById(R.id.post_img_edit_del).performClick();
		confirm();
		returnTo(editIntent, editor);
		assertEquals(PostImgEditor_effect.ACTION_DEL, shadowOf(editor).getResultIntent().getIntExtra("action", 0));
		// The only photo was deleted, so the grid is hidden.
		assertEquals(View.GONE, post.findViewById(R.id.post_gridview).getVisibility());
	}

	@Test
	public void draggingAThumbnailReordersThePhotos() throws Exception {
		String first = takePhoto();
		String second = takePhoto();
		Intent editIntent = tapGridPhoto();
		PostImgEditor_effect editor = open(PostImgEditor_effect.class, editIntent);
		GridView thumbs = (GridView) editor.findViewById(R.id.post_img_edit_images);
		// Thumbnail 0's place is read before the drag; the drop lands one pixel inside its
		// top-left corner.
		View target = thumbs.getChildAt(0);
		// The long-click on thumbnail 1 starts the drag. The drag events carry local state 1,
		// matching that thumbnail's position, and the drop on cell 0 must move that photo to the
		// front.
		thumbs.getChildAt(1).findViewById(R.id.up_img_item_images).performLongClick();
		thumbs.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(1).build());
		thumbs.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
				.setX(target.getLeft() + 1).setY(target.getTop() + 1).setLocalState(1).build());
		editor.findViewById(R.id.post_img_edit_done).performClick();
		returnTo(editIntent, editor);
		assertEquals(PostImgEditor_effect.ACTION_DRAG_SAVE, shadowOf(editor).getResultIntent().getIntExtra("action", 0));
		GridView grid = (GridView) post.findViewById(R.id.post_gridview);
		// After ACTION_DRAG_SAVE the Post grid lists the second photo first and the first photo
		// second.
		assertEquals(second, grid.getAdapter().getItem(0));
		assertEquals(first, grid.getAdapter().getItem(1));
	}

	/** On a card whose path has a dot (as Android/data/com.fenrivo.app) each photo gets a thumbnail of its own, beside it. */
	@Test
	public void photosInAFolderWithADotKeepTheirOwnThumbnails() throws Exception {
		// The card folder, whose own name has a dot, is made under a fresh temporary directory.
		// prepareSdCard runs again after the card is moved, because the setup before the test ran
		// it on the previous card.
		File card = new File(Files.createTempDirectory("sd").toFile(), "com.fenrivo.app");
		card.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		prepareSdCard();
		String first = takePhoto();
		takePhoto();
		GridView grid = (GridView) post.findViewById(R.id.post_gridview);
		// Both rows are drawn through the adapter before the folder is listed. A count of 2 names
		// with "_thum" means one thumbnail per photo, where a shared name would leave 1.
		grid.getAdapter().getView(0, null, grid);
		grid.getAdapter().getView(1, null, grid);
		assertEquals(2, new File(first).getParentFile().list((dir, name) -> name.contains("_thum")).length);
	}

	@Test
	public void editorsKeepTheirImageAcrossAPause() throws Exception {
		String path = takePhoto();
		// Activities are built with Robolectric.buildActivity here so the test can pause and
		// resume them. A turn made after resume must still reach the saved image.
		ActivityController<EffectActivity> effect = Robolectric.buildActivity(EffectActivity.class,
				new Intent(app, EffectActivity.class).putExtra("path", path)).setup();
		effect.pause().resume();
		effect.get().findViewById(R.id.post_img_edit_turn_left).performClick();
		effect.get().findViewById(R.id.post_img_edit_done).performClick();
		// takePhoto left the file at 300x400, so one left turn after the pause gives 400x300 in
		// the file EffectActivity reports.
		assertSize(shadowOf(effect.get()).getResultIntent().getStringExtra("strFilePath"), 400, 300);

		// The same check for the grid editor, started from the first grid photo's intent.
		ActivityController<PostImgEditor_effect> editor = Robolectric.buildActivity(PostImgEditor_effect.class, tapGridPhoto()).setup();
		editor.pause().resume();
		editor.get().findViewById(R.id.post_img_edit_turn_right).performClick();
		editor.get().findViewById(R.id.post_img_edit_done).performClick();
		assertSize(path, 400, 300);
	}

	@Test
	public void switchingPhotosStartsTheNextOneUnedited() throws Exception {
		takePhoto();
		String second = takePhoto();
		PostImgEditor_effect editor = open(PostImgEditor_effect.class, tapGridPhoto());
		ViewGroup filters = (ViewGroup) editor.findViewById(R.id.filter_bar_body);
		filters.getChildAt(2).performClick();
		// Three left turns on the first photo. If they carried over, the one left turn below would
		// make four, and the second photo would stay at 300x400.
		for (int i = 0; i < 3; i++) {
			editor.findViewById(R.id.post_img_edit_turn_left).performClick();
		}
		((GridView) editor.findViewById(R.id.post_img_edit_images)).getChildAt(1).findViewById(R.id.up_img_item_images).performClick();
		// Tapping thumbnail 1 switches photos; after idle the filter bar must be back on option 0
		// and off option 2.
		idle();
		assertTrue(((FilterOption) filters.getChildAt(0)).getActiveStatus());
		assertFalse(((FilterOption) filters.getChildAt(2)).getActiveStatus());
		editor.findViewById(R.id.post_img_edit_turn_left).performClick();
		editor.findViewById(R.id.post_img_edit_done).performClick();
		// The second photo starts at 300x400 from takePhoto; one turn gives 400x300 only if the
		// switch reset the rotation.
		assertSize(second, 400, 300);
	}

	/** Camera from Post's photo button, then EffectActivity: a filter (refused by the SDK's licence check), a turn, done. */
	private String takePhoto() throws Exception {
		post.findViewById(R.id.post_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// No camera runs under Robolectric, so the test writes the picture itself: a blank 400x300
		// JPEG at the output path the app asked for.
		try (FileOutputStream o = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		// The result carries no data, so the app has to find the photo by the output path it
		// chose. The next assert checks that EffectActivity gets that same path.
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
		Intent effectIntent = nextStarted();
		assertEquals(out.getPath(), effectIntent.getStringExtra("path"));
		EffectActivity effect = open(EffectActivity.class, effectIntent);
		((ViewGroup) effect.findViewById(R.id.filters_bar_body)).getChildAt(1).performClick();
		// The filter tap leaves the size unchanged; only this left turn swaps width and height.
		effect.findViewById(R.id.post_img_edit_turn_left).performClick();
		effect.findViewById(R.id.post_img_edit_done).performClick();
		returnTo(effectIntent, effect);
		GridView grid = (GridView) post.findViewById(R.id.post_gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// The newest photo is taken to be the last grid item, so callers get paths in the order
		// the photos were taken.
		return (String) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
	}

	private Intent tapGridPhoto() {
		GridView grid = (GridView) post.findViewById(R.id.post_gridview);
		// Position 0 is always used, so the editor always opens on the first photo. The row is
		// drawn fresh through the adapter, so the tap works whatever the grid has laid out.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.up_img_item_images).performClick();
		idle();
		Intent intent = nextStarted();
		assertEquals(PostImgEditor_effect.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void returnTo(Intent request, Activity done) {
		// A result is only handed back once the activity is finishing. idle then lets Post update
		// its grid before the caller checks it.
		assertTrue(done.isFinishing());
		shadowOf(post).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	private static void assertSize(String path, int width, int height) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the image header, so no pixels are decoded. Comparing
		// "WxH" strings puts both sizes in a failure message, such as expected 400x300 but was
		// 300x400.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		assertEquals(width + "x" + height, o.outWidth + "x" + o.outHeight);
	}
}
