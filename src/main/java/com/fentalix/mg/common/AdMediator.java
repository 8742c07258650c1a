/*
 * Picks one ad network per call by a weighted random draw, either for a bottom banner, for what
 * happens on leaving, or for an interstitial on entering the wrapped activity. Each decide method
 * reads colon-separated integer weights from SettingMng and falls back to built-in weights when
 * the string is missing, short or unparseable. It sums the weights, draws a value with
 * SysUtil.getRandomValue and walks a running total to find the band the value falls in. A banner
 * failure calls decideBottomBannerAd again with a huge bonus on the next network, so the fallback
 * runs InMobi to Admob to Mobfox to AppBrain. All three methods return early when the activity or
 * its mLayoutAd is null.
 */
package com.fentalix.mg.common;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adsdk.sdk.Ad;
import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.norravia.app.mg.HomeActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.fentalix.mg.base.BaseActivity;
import com.fentalix.mg.sql.SettingMng;

public class AdMediator {
	private BaseActivity activity;
	/**
	 * Debug switches: when true, the matching method prints its settings string and toasts the
	 * name of the network it chose.
	 */
	private boolean toastBanner = false;
	private boolean toastEntry = false;
	private boolean toastExit = false;

	public AdMediator(BaseActivity baseActivity) {
		this.activity = baseActivity;
	}

	public void decideBottomBannerAd() {
		decideBottomBannerAd(0, 0, 0);
	}

	/**
	 * Each extra argument is added to that network's weight, and the failure listeners pass 99999
	 * so the retry almost surely lands on the next network. Every call adds a new view to
	 * mLayoutAd, and failed views are hidden, not removed.
	 */
	public void decideBottomBannerAd(int adMobExtra, int mobfoxExtra, int appBrainExtra) {
		
		if (activity == null || activity.mLayoutAd == null) {
			SysUtil.log("============ No ad container");
			return;
		}
		int admobPercent = 70;
		int mobfoxPercent = 20;
		int airpushPercent = 0;
		int leadboltPercent = 10;
		int appbrainPercent = 5;		
		int inMobiPercent = 40;

		String strAdBanner = SettingMng.getInstance().getAdBanner();

		try {
			// The setting's field order is admob:airpush:leadbolt:mobfox:appbrain:inmobi. With
			// fewer than six fields all defaults are kept. A bad number keeps the defaults for
			// that field and every later one, because the exception ends parsing.
			String[] arrStr = strAdBanner.split(":");
			if (arrStr.length >= 6) {
				if (toastBanner)
					System.out.println("================== AD BANNER :" + strAdBanner);
				admobPercent = Integer.parseInt(arrStr[0]);
				airpushPercent = Integer.parseInt(arrStr[1]);
				leadboltPercent = Integer.parseInt(arrStr[2]);
				mobfoxPercent = Integer.parseInt(arrStr[3]);
				appbrainPercent = Integer.parseInt(arrStr[4]);
				inMobiPercent = Integer.parseInt(arrStr[5]);
			}
		} catch (Exception e) {
		}
		
		admobPercent += adMobExtra;
		mobfoxPercent += mobfoxExtra;
		appbrainPercent += appBrainExtra;
		
		// With the defaults the total is 70+20+0+10+5+40 = 145. The bands are InMobi below 40,
		// Admob up to 110, Mobfox up to 130, leadbolt up to 140 and AppBrain up to 145, and
		// airpush adds no band.
		final int total = admobPercent + mobfoxPercent + airpushPercent + leadboltPercent + appbrainPercent + inMobiPercent;
		int random = SysUtil.getRandomValue(0, total);
		int accum = 0;
		
		// InMobi is tested first with a strict less-than, while the later bands use less-or-equal
		// against the running total.
		accum += inMobiPercent;
		if (random < accum) {
			String imId = "YOUR_INMOBI_APP_ID";
			final IMAdView imAdView = new IMAdView(activity, 15, imId);
			// AdSize: 320x50 (Pixel-independent)
			float scale = activity.getResources().getDisplayMetrics().density;
			// Converts 320x50 density-independent pixels to physical pixels, rounding to the
			// nearest; at density 2.0 this gives 640x100.
			int width = (int) (320 * scale + 0.5f);
			int height = (int) (50 * scale + 0.5f);
			imAdView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			imAdView.setRefreshInterval(30);
			activity.mLayoutAd.addView(imAdView);
			imAdView.setIMAdListener(new IMAdListener() {

				@Override
				public void onShowAdScreen(IMAdView adView) {
				}

				@Override
				public void onLeaveApplication(IMAdView adView) {
				}

				@Override
				public void onDismissAdScreen(IMAdView adView) {
				}

				@Override
				public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
					imAdView.setVisibility(View.GONE);
					// On failure the view is hidden and a fresh draw is made with 99999 added to
					// Admob. With the default weights InMobi still holds 40 of 100144, so it can
					// be picked again.
					decideBottomBannerAd(99999, 0, 0);
				}

				@Override
				public void onAdRequestCompleted(IMAdView arg0) {
					imAdView.setVisibility(View.VISIBLE);
				}
			});
			
			imAdView.loadNewAd();
			
		} else {
			accum += admobPercent;
			// Admob is shown only when SettingMng reports ads enabled, and the return stops a
			// later band from also adding a view.
			if (random <= accum) {

				String adId = "YOUR_ADMOB_BANNER_UNIT_ID";
				if (SettingMng.getInstance().isAdEnable()) {
					if (toastBanner)
						Toast.makeText(activity, "Show Admob", Toast.LENGTH_SHORT).show();

					final AdView adViewAdmob = new AdView(activity);
					adViewAdmob.setAdSize(AdSize.SMART_BANNER);
					adViewAdmob.setAdUnitId(adId);
					AdRequest request = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
					activity.mLayoutAd.addView(adViewAdmob);

					adViewAdmob.setAdListener(new com.google.android.gms.ads.AdListener() {

						@Override
						public void onAdClosed() {
						}

						@Override
						public void onAdFailedToLoad(int arg0) {
							adViewAdmob.setVisibility(View.GONE);
							// An Admob failure retries with the bonus on Mobfox.
							decideBottomBannerAd(0, 99999, 0);
						}

						@Override
						public void onAdLeftApplication() {
						}

						@Override
						public void onAdOpened() {
						}

						@Override
						public void onAdLoaded() {

						}
					});
					adViewAdmob.loadAd(request);
					return;
				}
			}
			// when Admob is disabled, fall through to the next networks
			accum += mobfoxPercent;
			// If Admob was disabled, random is already inside the Admob bound and so inside this
			// one, so Mobfox takes over the whole Admob share.
			if (random <= accum) {
				if (toastBanner)
					Toast.makeText(activity, "Show Mobfox", Toast.LENGTH_SHORT).show();
				final com.adsdk.sdk.banner.AdView adViewMobFox = new com.adsdk.sdk.banner.AdView(activity, "http://my.mobfox.com/request.php", "YOUR_MOBFOX_PUBLISHER_ID", true, true);
				adViewMobFox.setAdListener(new com.adsdk.sdk.AdListener() {

					@Override
					public void noAdFound() {
						adViewMobFox.setVisibility(View.GONE);
						// When Mobfox finds no ad, the retry favours AppBrain, the last network in
						// the chain.
						decideBottomBannerAd(0, 0, 99999);
					}

					@Override
					public void adShown(Ad arg0, boolean arg1) {
					}

					@Override
					public void adLoadSucceeded(Ad arg0) {
					}

					@Override
					public void adClosed(Ad arg0, boolean arg1) {
					}

					@Override
					public void adClicked() {
					}
				});

				activity.mLayoutAd.addView(adViewMobFox);
			} else {
				// The airpush and leadbolt bands only toast when debugging, so a draw landing in
				// them adds no banner.
				accum += airpushPercent;
				if (random <= accum) {
					if (toastBanner)
						Toast.makeText(activity, "Show Airpush", Toast.LENGTH_SHORT).show();
				} else {
					accum += leadboltPercent;
					if (random <= accum) {
						if (toastBanner)
							Toast.makeText(activity, "Show Leadbolt", Toast.LENGTH_SHORT).show();
					} else {
						accum += appbrainPercent;
						if (random <= accum) {
							if (toastBanner)
								Toast.makeText(activity, "Show AppBrain", Toast.LENGTH_SHORT).show();
							AppBrainBanner banner = new AppBrainBanner(activity);
							activity.mLayoutAd.addView(banner);
							banner.requestAd();
						}
					}
				}
			}
		}

	}

	/**
	 * Decides what happens on leaving. The none and airpush bands call showAdIfPossible on a
	 * HomeActivity and finish any other activity. The leadbolt band does nothing beyond its debug
	 * toast, and the appbrain band shows an AppBrain interstitial and then finishes the activity.
	 */
	public void decideExitAd() {
		if (activity == null || activity.mLayoutAd == null) {
			SysUtil.log("============ No ad container");
			return;
		}

		int noneAdPercent = 0;
		int airpushPercent = 0;
		int leadboltPercent = 80;
		int appbrainPercent = 20;

		String strAdExit = SettingMng.getInstance().getAdExit();

		try {
			String[] arrStr = strAdExit.split(":");
			// The field order is none:airpush:leadbolt:appbrain, and fewer than four fields keep
			// the defaults.
			if (arrStr.length >= 4) {
				if (toastExit)
					System.out.println("================== AD EXIT :" + strAdExit);
				noneAdPercent = Integer.parseInt(arrStr[0]);
				airpushPercent = Integer.parseInt(arrStr[1]);
				leadboltPercent = Integer.parseInt(arrStr[2]);
				appbrainPercent = Integer.parseInt(arrStr[3]);
			}
		} catch (Exception e) {
		}

		// The defaults give 0+0+80+20 = 100. A draw of 0 selects the none band, 1 to 80 the
		// leadbolt band and 81 to 100 the appbrain band.
		final int total = noneAdPercent + airpushPercent + leadboltPercent + appbrainPercent;
		int random = SysUtil.getRandomValue(0, total);

		int accum = 0;
		accum += noneAdPercent;
		if (random <= accum) {
			if(activity instanceof HomeActivity){
				((HomeActivity)activity).showAdIfPossible();
			}
			else
				activity.finish();
		} else {
			accum += airpushPercent;
			if (random <= accum) {
				if (toastExit)
					Toast.makeText(activity, "Show Airpush", Toast.LENGTH_SHORT).show();
				
				if(activity instanceof HomeActivity)
					((HomeActivity)activity).showAdIfPossible();
				else
					activity.finish();
				
			} else {
				accum += leadboltPercent;
				if (random <= accum) {
					if (toastExit)
						Toast.makeText(activity, "Show lead bolt", Toast.LENGTH_SHORT).show();
				} else {
					accum += appbrainPercent;
					if (random <= accum) {
						if (toastExit)
							Toast.makeText(activity, "Show Appbrain", Toast.LENGTH_SHORT).show();
						AppBrain.getAds().showInterstitial(activity);
						activity.finish();
					}
				}
			}
		}

	}

	/**
	 * Possibly shows an interstitial on entering. Past the none band, airpush and leadbolt only
	 * toast, while the InMobi and Admob bands load an interstitial behind a progress dialog.
	 */
	public void decideEntryAd() {
		
		if(activity == null || activity.mLayoutAd == null){
			SysUtil.log("============ No ad container");
			return;
		}
		
		int noneAdPercent = 0;
		int airpushPercent = 0;
		int leadboltPercent = 70;
		int admobPercent = 30;
		int inMobiPercent = 40;

		String strAdEntry = SettingMng.getInstance().getAdEntry();

		try {
			String[] arrStr = strAdEntry.split(":");
			// The field order is none:admob:airpush:leadbolt:inmobi, which differs from the order
			// in which the bands are tested below.
			if (arrStr.length >= 5) {
				if (toastEntry)
					System.out.println("================== AD ENTRY :" + strAdEntry);
				noneAdPercent = Integer.parseInt(arrStr[0]);
				admobPercent = Integer.parseInt(arrStr[1]);
				airpushPercent = Integer.parseInt(arrStr[2]);
				leadboltPercent = Integer.parseInt(arrStr[3]);
				inMobiPercent = Integer.parseInt(arrStr[4]);
			}
		} catch (Exception e) {
		}

		// The defaults give 0+0+70+30+40 = 140. A draw of 0 shows nothing, 1 to 40 picks InMobi,
		// 41 to 70 picks Admob and 71 to 140 picks leadbolt, since the empty none and airpush
		// bands add nothing.
		final int total = noneAdPercent + airpushPercent + leadboltPercent + admobPercent + inMobiPercent;
		int random = SysUtil.getRandomValue(0, total);

		int accum = 0;
		accum += noneAdPercent;
		if (random > accum) {
			accum += airpushPercent;
			if (random <= accum) {
				if (toastEntry)
					Toast.makeText(activity, "Show Airpush", Toast.LENGTH_SHORT).show();
			} else {
				accum += inMobiPercent;
				if (random <= accum) {
					if (toastEntry)
						Toast.makeText(activity, "Show Inmobi", Toast.LENGTH_SHORT).show();
					
					// The dialog covers the screen while the ad loads. The delayed runnable
					// dismisses it after 4000 ms even if no listener callback arrives, and each
					// callback also dismisses it.
					final ProgressDialog dialog = ProgressDialog.show(activity, "", "Please wait ...", true);
					
					Handler hander = new Handler();
					hander.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(dialog !=  null)
								dialog.dismiss();
							
						}
					}, 4000);
					
					final IMAdInterstitial imAdInterstitial = new IMAdInterstitial(activity, "YOUR_INMOBI_APP_ID");
					imAdInterstitial.loadNewAd();
					imAdInterstitial.setIMAdInterstitialListener(new IMAdInterstitialListener() {

						@Override
						public void onShowAdScreen(IMAdInterstitial arg0) {
							if(dialog !=  null)dialog.dismiss();
						}

						@Override
						public void onLeaveApplication(IMAdInterstitial arg0) {
						}

						@Override
						public void onDismissAdScreen(IMAdInterstitial arg0) {
						}

						@Override
						public void onAdRequestLoaded(IMAdInterstitial arg0) {
							if(dialog !=  null)dialog.dismiss();
							// The interstitial is shown only once its state is READY.
							if (IMAdInterstitial.State.READY.equals(imAdInterstitial.getState())) {
								imAdInterstitial.show();
							}
						}

						@Override
						public void onAdRequestFailed(IMAdInterstitial arg0, IMAdRequest.ErrorCode arg1) {
							if(dialog !=  null)dialog.dismiss();
						}
					});

				} else {
					accum += admobPercent;
					if (random <= accum) {
						if (toastEntry)
							Toast.makeText(activity, "Show Admob", Toast.LENGTH_SHORT).show();
						String adId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
						if (SettingMng.getInstance().isAdEnable()) {
							// Loads only when the unit id is non-empty and ads are enabled. The ad
							// is shown as soon as it loads, and a load failure only dismisses the
							// dialog.
							if (adId != null && !adId.equals("")) {
								AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
								
								final ProgressDialog dialog = ProgressDialog.show(activity, "", "Please wait ...", true);
								
								Handler hander = new Handler();
								hander.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										if(dialog !=  null)
											dialog.dismiss();
										
									}
								}, 4000);
																
								final InterstitialAd interstitialAd = new InterstitialAd(activity);
								interstitialAd.setAdUnitId(adId);
								interstitialAd.loadAd(adRequest);

								interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

									@Override
									public void onAdLoaded() {
										if(dialog !=  null)dialog.dismiss();
										interstitialAd.show();
									}						

									@Override
									public void onAdFailedToLoad(int arg0) {
										if(dialog !=  null)dialog.dismiss();
									}
								});
							}
						}
					}
					else {
						accum += leadboltPercent;
						if (random <= accum) {
							if (toastEntry)
								Toast.makeText(activity, "Show Leadbolt", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}

	}

}
