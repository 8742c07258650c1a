/*
 * Shows a manga's details in a themed, title-less dialog: cover image, author, status, genres and
 * description. The constructor builds the label/value text views in code and stacks them under the
 * cover in the content layout. setManga fills the text at once on the calling thread, then starts
 * a background thread that downloads the cover and scales it down. That thread passes the bitmap
 * to a Handler made in the constructor, and the Handler sets the image and animates it into view.
 */
package com.fentalix.mg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.fentalix.manga.reader.R;
import com.fentalix.mg.common.MyTheme;
import com.fentalix.mg.common.SysUtil;
import com.fentalix.mg.scrawler.SiteManager;
import com.fentalix.mg.scrawler.common.HeaderParam;
import com.fentalix.mg.scrawler.entities.Manga;

import java.util.ArrayList;
import java.util.List;

public class MangaInfoDialog extends Dialog implements View.OnClickListener {
	/**
	 * Pixel width limit for the cover. A downloaded bitmap wider than this is scaled down in
	 * setManga, and a narrower or equal one is used unchanged.
	 */
	private final int MAX_IMG_WIDTH = 180;
	
	private TextView txtTitle;
	private LinearLayout layoutTitle;
	private LinearLayout layoutButton;
	private LinearLayout layoutContent;
	private Button btnBack;
	private TextView txtAuthor;
	private TextView txtAuthorContent;
	private TextView txtStatus;
	private TextView txtStatusContent;
	private TextView txtGenre;
	private TextView txtGenreContent;
	private TextView txtDesc;
	private TextView txtDescContent;
	private ImageView imgView;
	private Handler handler;
	private int siteId;
	
	/**
	 * The order of the addView calls below sets the on-screen order: cover first, then four
	 * label/value pairs (author, status, genres, description).
	 */
	public MangaInfoDialog(Context context, int siteId) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_manga_info);
		
		this.siteId = siteId;
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		layoutButton = (LinearLayout) findViewById(R.id.layoutButton);
		layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		
		txtAuthor = new TextView(context);
		txtAuthorContent = new TextView(context);
		
		txtStatus = new TextView(context);
		txtStatusContent = new TextView(context);
		
		txtGenre = new TextView(context);
		txtGenreContent = new TextView(context);
		
		txtDesc = new TextView(context);
		txtDescContent = new TextView(context);
		
		imgView = new ImageView(context);
		LayoutParams paramImg = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramImg.gravity = Gravity.CENTER_HORIZONTAL;
		paramImg.topMargin = 3;
		imgView.setLayoutParams(paramImg);
		// MATRIX scale type draws the bitmap at its own pixel size without fitting it to the view,
		// so the size produced by setManga's scaling is the size shown.
		imgView.setScaleType(ImageView.ScaleType.MATRIX);
		
		MyTheme theme = MyTheme.getInstance();
		txtAuthor.setText("Author:");
		txtAuthor.setTextColor(theme.colorTextInfoHilight);
		
		txtStatus.setText("Status:");
		txtStatus.setTextColor(theme.colorTextInfoHilight);
		
		txtGenre.setText("Genres:");
		txtGenre.setTextColor(theme.colorTextInfoHilight);
		
		txtDesc.setText("Description:");
		txtDesc.setTextColor(theme.colorTextInfoHilight);
		
		txtAuthorContent.setTextColor(theme.colorTextInfoContent);
		txtStatusContent.setTextColor(theme.colorTextInfoContent);
		txtGenreContent.setTextColor(theme.colorTextInfoContent);
		txtDescContent.setTextColor(theme.colorTextInfoContent);
		
		// Labels get a 10px left and 5px top margin. Values are indented 15px with no top margin,
		// so each value sits just under its label.
		LayoutParams paramTxtHilight = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		paramTxtHilight.setMargins(10, 5, 5, 0);
		LayoutParams paramTxtNormal = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		paramTxtNormal.setMargins(15, 0, 5, 0);
				
		layoutContent.addView(imgView);
		layoutContent.addView(txtAuthor, paramTxtHilight);
		layoutContent.addView(txtAuthorContent, paramTxtNormal);
		
		layoutContent.addView(txtStatus, paramTxtHilight);
		layoutContent.addView(txtStatusContent, paramTxtNormal);
		
		layoutContent.addView(txtGenre, paramTxtHilight);
		layoutContent.addView(txtGenreContent, paramTxtNormal);
		
		layoutContent.addView(txtDesc, paramTxtHilight);
		layoutContent.addView(txtDescContent, paramTxtNormal);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		// The Handler is tied to the looper of the thread that builds the dialog, and it is the
		// only path by which the download thread touches the views.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bitmap bmp = (Bitmap) msg.obj;
				imgView.setImageBitmap(bmp);
				layoutContent.postInvalidate();
				// Hiding the view just before showView makes it visible again, so the animation
				// plays as the cover appears.
				imgView.setVisibility(View.GONE);
				showView(context, imgView, false);
			}
		};
		
		layoutTitle.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorDlgTitle));
		layoutButton.setBackgroundDrawable(MyTheme.genGradient(theme.arrColorBtnBgr));
		layoutContent.setBackgroundColor(theme.colorBackground);
		txtTitle.setTextColor(theme.colorTextDlgTitle);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			dismiss();
			return;
		}
	}
	
	/**
	 * Loads the slide-in animation when slideUp is true and the slide-out-top animation otherwise,
	 * starts it on the view, and makes the view visible. The only caller here passes false.
	 */
	protected void showView(Context ctx, View v, boolean slideUp) {
		Animation animation = AnimationUtils.loadAnimation(ctx, 
				slideUp ? R.anim.anim_slide_in : R.anim.anim_slide_out_top);
		v.startAnimation(animation);
		v.setVisibility(View.VISIBLE);
	}

	public void setManga(Manga manga) {
		txtTitle.setText(manga.getTitle());
		
		// Any status other than the two known constants leaves a single space, so the status row
		// still takes up a line.
		String status = " ";
		if (manga.getCompletedStatus() == Manga.STATUS_COMPLETED) {
			status = "Completed";
		} else if (manga.getCompletedStatus() == Manga.STATUS_INCOMPLETED) {
			status = "On going";
		}
		
		txtStatusContent.setText(status);
		// Fields that SysUtil.isStringNull flags are shown as a single space instead of being left
		// unset.
		txtAuthorContent.setText(SysUtil.isStringNull(manga.getAuthor()) ? " " : manga.getAuthor());
		txtDescContent.setText(SysUtil.isStringNull(manga.getDescription()) ? " " : manga.getDescription());
		txtGenreContent.setText(SysUtil.isStringNull(manga.getGenre()) ? " " : manga.getGenre());
		
		final String imgUrl = manga.getUrlImgCover();
		// With a null or empty cover URL no thread is started, and the image view keeps no bitmap.
		if (imgUrl != null && !imgUrl.equals("")) {
			new Thread(){
				@Override
				public void run() {
					Bitmap bmp = null;
					try {
						List<HeaderParam> lstParams = null;
						// sites 3 and 22 get a Referer header for the cover download
						if (siteId == SiteManager.SITE_MANGA_READER) {
							lstParams = new ArrayList<HeaderParam>();
							lstParams.add(new HeaderParam("Referer", "http://www.mangareader.net"));
						} else if (siteId == SiteManager.SITE_CENTRAL_MANGA) {
							lstParams = new ArrayList<HeaderParam>();
							lstParams.add(new HeaderParam("Referer", "http://centraldemangas.com.br"));
						}
						// For sites other than the two checked above, lstParams stays null and the
						// download gets no extra headers.
						bmp = SysUtil.downImageBitmap(imgUrl, lstParams);
						if (bmp != null) {
							// Both axes use the same factor, so the aspect ratio is kept. For
							// example, a 360x480 cover gives a factor of 180/360 = 0.5 and becomes
							// 180x240.
							if (bmp.getWidth() > MAX_IMG_WIDTH) {
								float scaleWidth = ((float) MAX_IMG_WIDTH) / bmp.getWidth();
								// create a matrix for the manipulation
								Matrix matrix = new Matrix();
								// resize the bit map
								matrix.postScale(scaleWidth, scaleWidth);
								// The true flag asks createBitmap to filter while scaling, which
								// smooths the reduced image.
								bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
							}

							// A message is sent only for a non-null bitmap. A null download, or
							// any exception caught below, leaves the cover blank.
							Message msg = new Message();
							msg.obj = bmp;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
					}
				}
			}.start();
		}
	}
}
