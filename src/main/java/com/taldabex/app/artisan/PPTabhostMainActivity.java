/*
 * Hosts the app's four main screens as tabs whose content is child activities, and reacts to
 * app-wide session events. After the layout is bound, afterViews labels the tab buttons, builds
 * the tabs, registers on the event bus, starts push, and forwards any launch extras to a detail
 * screen. setTab keeps mCurrentTab and mClickedTab in step with the TabHost. Tapping "my" while
 * signed out only records the target, and a later PPSigninEvent completes the switch. checkVersion
 * is static and can be called from any activity; it posts the installed version and offers an
 * optional or forced update.
 */
package com.taldabex.app.artisan;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.baidu.mobstat.StatService;
import com.taldabex.app.artisan.bean.PPUser;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPDialog;
import com.taldabex.app.artisan.ui.PPSelectableButton;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.PPBaiduPushHelper;
import com.taldabex.app.artisan.util.PPBusProvider;
import com.taldabex.app.artisan.util.PPVersionHelper;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;
import com.taldabex.app.artisan.util.events.PPOrderDataChangeEvent;
import com.taldabex.app.artisan.util.events.PPReloadUserInfoEvent;
import com.taldabex.app.artisan.util.events.PPReloadUserPointEvent;
import com.taldabex.app.artisan.util.events.PPSigninEvent;
import com.taldabex.app.artisan.util.events.PPSigninExpriedEvent;
import com.taldabex.app.artisan.util.events.PPSignoutEvent;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@EActivity(R.layout.layout_tabhost_main)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class PPTabhostMainActivity extends ActivityGroup{
	
	@ViewById(R.id.tabhost)
	TabHost mTabHost;
	
	@ViewById(R.id.main_tab_home)
	PPSelectableButton mTabHome;
	@ViewById(R.id.main_tab_artist)
	PPSelectableButton mTabArtist;
	@ViewById(R.id.main_tab_nail)
	PPSelectableButton mTabNail;
	@ViewById(R.id.main_tab_my)
	PPSelectableButton mTabMY;	
	
	/**
	 * mCurrentTab is the button shown as selected; mClickedTab is the tab the user last asked for,
	 * which differs from mCurrentTab after "my" is tapped while signed out.
	 */
	private PPSelectableButton mCurrentTab = null;		
	private PPSelectableButton mClickedTab = null;
	
	
	/**
	 * Retry budget shared by every resetSignInState call and never refilled, so failed sign-ins
	 * are retried at most three times over this activity's life.
	 */
	private int mRetryTimes = 3;
	
	@AfterViews
	void afterViews() {		
		// Each button gets a default icon, a highlighted icon and a label; setTab flips between
		// the two states.
		mTabHome.setImageResID(R.drawable.icon_home_default, R.drawable.icon_home_highlight, getResources().getString(R.string.tab_home));
		mTabArtist.setImageResID(R.drawable.icon_appointment_default, R.drawable.icon_appointment_highlight, getResources().getString(R.string.tab_appartment));
		mTabNail.setImageResID(R.drawable.icon_beautymakeup_default, R.drawable.icon_beautymakeup_highlight, getResources().getString(R.string.tab_manicure));
		mTabMY.setImageResID(R.drawable.icon_my_default, R.drawable.icon_my_highlight, getResources().getString(R.string.tab_my));		
	
		initTabHost();
		// Registration must precede any posted event for onEvent to see it; onDestroy undoes it.
		PPBusProvider.getInstance().register(this);		
		
        PushSettings.enableDebugMode(this, Util.DEBUG);
        // The key is the manifest meta-data value named api_key, read through Util.getMetaValue.
        PushManager.startWork(getApplicationContext(), 0, 
                Util.getMetaValue(this, "api_key"));
        
        // The forwarded bundle copies every extra except "type", adds from=PPMainActivity and
        // copies "title" into "title_name"; e.g. {type:"link", url:"u", title:"T"} opens
        // PPWebviewActivity_ with {url:"u", title:"T", title_name:"T", from:"PPMainActivity"}.
        mExtra = getIntent().getExtras();
        if (mExtra != null) {
        	
        	Bundle extra = new Bundle();
        	extra.putAll(mExtra);
        	extra.remove("type");
        	extra.putString("from", "PPMainActivity");
        	extra.putString("title_name", mExtra.getString("title"));
  			
        	if ("link".equals(mExtra.getString("type"))) {
  			
	  			String url = mExtra.getString("url");
	  			// A link with a missing or empty url opens nothing, and a missing or unknown type
	  			// also opens no screen.
	  			if (! TextUtils.isEmpty(url)) {
	  				showIntent(PPWebviewActivity_.class, extra);
	  			}
  			
  			} else if ("product".equals(mExtra.getString("type"))) {
  			
  				showIntent(PPSelectNailArtistActivity_.class, extra);
  			
  			} else if ("artisan".equals(mExtra.getString("type"))) {
  				
  				showIntent(PPSelectNailActivity_.class, extra);
  			}
        }
	}	
	
	private void initTabHost() {

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		// The LocalActivityManager overload is what allows Intent content: each tab's activity
		// runs inside this ActivityGroup. The tags added here must match those passed to setTab.
		mTabHost.setup(getLocalActivityManager());
		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator("home").setContent(new Intent(this, PPMainActivity_.class)));
		mTabHost.addTab(mTabHost.newTabSpec("artist").setIndicator("artist").setContent(new Intent(this, PPPreOrderActivity_.class)));
		mTabHost.addTab(mTabHost.newTabSpec("nail").setIndicator("nail").setContent(new Intent(this, PPSelectNailActivity_.class)));		
		mTabHost.addTab(mTabHost.newTabSpec("my").setIndicator("my").setContent(new Intent(this, PPMyActivity_.class)));
		
	    // Selects home before any click arrives; until this runs mCurrentTab is null, and
	    // onButtonClickListener reads it.
	    goHome();
	    
	    // Runs one second later on the main thread with fromHome=true, so the user sees no
	    // spinner, no up-to-date notice and no error, only an update offer.
	    ThreadUtil.runInMainThread(this, new Runnable(){
			@Override
			public void run() {
			
				checkVersion(PPTabhostMainActivity.this, true);
			}
		}, 1000);	    
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		StatService.onPause(this);
	}	
	
	@Override
	public void onDestroy() {
		
		PPBusProvider.getInstance().unregister(this);
		
		super.onDestroy();
	}
	
	
	
	
	/**
	 * With fromHome=false a loading dialog is shown for the request and every outcome is reported;
	 * with true only update dialogs can appear.
	 */
	public static void checkVersion(final Activity activity, final boolean fromHome) {
	
		if (! fromHome) {
			LoadingActivity.displayDialog(activity);
		}
		
		final String version = ((NailApplication) activity.getApplication()).getVersionName();
		
		
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("category", "user");
		paramMap.put("type", "android");
		paramMap.put("version", version);
		paramMap.put("source", "android");
		paramMap.put("lisence", "android_customer");
		
		
		HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.APP_UPDATE_URL, paramMap, activity,
				new HttpConnection.OnConnectionListener() {
					
					@SuppressWarnings("unchecked")
					@Override
					public void onSucceed(Object result) {
						
						if (! fromHome) {
							LoadingActivity.closeDialog();
						}

						
						
						// The response map carries an Integer "stat" (1 optional update, 2 forced
						// update, anything else current), "des" as the dialog text and "url"
						// handed to PPVersionHelper.
						final HashMap<String, Object> data = (HashMap<String, Object>) result;
						
						int stat = (Integer) data.get("stat");
						if (stat == 1) {
							// optional update
							
							final PPDialog dialog = new PPDialog(activity, "发现新版本!\n更好的新版本,是否更新?", 
									(String)data.get("des"));							
							dialog.display(
									new View.OnClickListener() {
										
										@Override
										public void onClick(View view) {
											dialog.dismiss();	
										}
									}, 
									new View.OnClickListener() {
										
										@Override
										public void onClick(View view) {
											dialog.dismiss();
											// The optional path passes true as the third
											// PPVersionHelper argument and the forced path passes
											// false.
											PPVersionHelper versionHelper = new PPVersionHelper(activity, (String)data.get("url"), true);
											versionHelper.downloadApk();
										}
									});
							
						} else if (stat == 2) {
							// forced update
							
							final PPDialog dialog = new PPDialog(activity, null, 
									(String)data.get("des"));
							// Back cannot dismiss the forced dialog, and no listener is passed for
							// the first button, so only the download action has a handler.
							dialog.mDialog.setCancelable(false);
							dialog.display(null, new View.OnClickListener() {
										
										@Override
										public void onClick(View view) {
											dialog.dismiss();
											PPVersionHelper versionHelper = new PPVersionHelper(activity, (String)data.get("url"), false);
											versionHelper.downloadApk();
										}
									});
							
						} else {
							// The up-to-date dialog only appears for manual checks, showing the
							// current version name with a single confirm button and no title.
							if (! fromHome) {
								final PPDialog dialog = new PPDialog(activity, null, 
										String.format("当前版本%s,已经是最新版本", version));
								dialog.okButton.setText("确定");
								dialog.titleTextView.setVisibility(View.GONE);
								dialog.display(null, new View.OnClickListener() {
									
									@Override
									public void onClick(View view) {
										dialog.dismiss();
									}
								});
							}
						}
					}
					
					
					@Override
					public void onFail(String errorMsg, int errorCode) {
						
						// Automatic checks swallow failures; manual ones close the spinner and
						// toast the message joined to the code, e.g. "msg:500".
						if (! fromHome) {
							LoadingActivity.closeDialog();						
							Util.displayToastShort(activity, errorMsg + ":" + errorCode);
						}
					}
		});		

	}

    /**
     * Signs in again with the stored mobile and sign_password, rebuilds PPUser from the response,
     * saves it through NailApplication and, if push is bound, re-registers using the saved
     * channel_id and user_id.
     */
    public void resetSignInState() {
    	
        if (Common.gUser != null) {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("mobile", Common.gUser.mobile);
            paramMap.put("password", Common.gUser.sign_password);

            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.SIGNIN_URL, paramMap,
                    this, new HttpConnection.OnConnectionListener() {

                        @SuppressWarnings("unchecked")
                        @Override
                        public void onSucceed(Object result) {
                            HashMap<String, String> user = (HashMap<String, String>) result;

                            PPUser userObj = new PPUser();
                            userObj.avatar = user.get("avatar");
                            userObj.user_id = user.get("user_id");
                            userObj.mobile = user.get("mobile");
                            userObj.is_exp = user.get("is_exp");
                            userObj.nickname = user.get("nickname");
                            userObj.token = user.get("token");
                            userObj.user_point = user.get("user_point");
                            // Re-checked because the user may have signed out while the request
                            // was pending; the response is then dropped. sign_password is carried
                            // over since it is not read from the response.
                            if (Common.gUser != null) {
                            	userObj.sign_password = Common.gUser.sign_password; 
                                Common.gUser = userObj;

                                NailApplication application = (NailApplication) getApplication();
                                application.saveUser(Common.gUser);

                                if (Util.hasBind(getApplicationContext())) {
                                    SharedPreferences sharedPreferences = PreferenceManager
                                            .getDefaultSharedPreferences(getApplicationContext());
                                    String channelId = sharedPreferences
                                            .getString("channel_id", "");
                                    String uid = sharedPreferences.getString("user_id", "");
                                    PPBaiduPushHelper.setPush(getApplicationContext(), uid,
                                            channelId);
                                }
                            }
                        }

                        @Override
                        public void onFail(String errorMsg, int errorCode) {
                            // Each failure starts a new attempt while budget remains and a user is
                            // still signed in.
                            if (mRetryTimes > 0) {
                                if (Common.gUser != null) {
                                    resetSignInState();
                                    mRetryTimes--;
                                }

                            }
                        }
                    });
        }
    }	
    
    private void showIntent(Class<?> cls) {
		
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
		
	}    
    
    private void showIntent(Class<?> cls, Bundle extra) {
		
		Intent intent = new Intent(this, cls);
		intent.putExtras(extra);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);				
	}    
	
	
	
	
	/**
	 * toggleSelectedState flips a button, so exactly one button must be selected when this runs:
	 * the old one is flipped off, the new one on. The tag stored on the button is what
	 * PPSigninEvent later reads.
	 */
	private void setTab(PPSelectableButton tab, String tabTag) {

		if (mCurrentTab != null) {
			mCurrentTab.toggleSelectedState();
		}

		mCurrentTab = tab;
		mClickedTab = tab;
		mClickedTab.setTag(tabTag);
		
		mTabHost.setCurrentTabByTag(tabTag);
		mCurrentTab.toggleSelectedState();
	}	
	
	
	public void goHome() {
		
		setTab(mTabHome, "home");
	}
	
	@Click({R.id.main_tab_home, R.id.main_tab_nail, R.id.main_tab_artist, R.id.main_tab_my})
	void onButtonClickListener(View view) {
		
		// Tapping the already selected tab returns early so its state is not flipped twice.
		if (mCurrentTab.getId() == view.getId()) {
			return;
		}
		
		String tab = "";
		switch (view.getId()) {
			case R.id.main_tab_home:  
				tab = "home"; 
				break;
			case R.id.main_tab_artist: 
				tab = "artist"; 
				break;
			case R.id.main_tab_nail: 
				tab = "nail"; 
				break;
			case R.id.main_tab_my: 				
				// Signed out: the "my" button is saved as the pending target without switching
				// tabs, and the sign-in screen receives this class's local name.
				if (Common.gUser == null) {
					mClickedTab = (PPSelectableButton) view;
					mClickedTab.setTag("my");
					PPActivityManager.showSigninActivity(this, getLocalClassName());
					return;
				}
				
				tab = "my"; 
				break;				
			default:
				break;
		}
		
		setTab((PPSelectableButton) view, tab);
	}
	
	/**
	 * Reads user_id and token from Common.gUser, so a signed-in user is required. On success it
	 * updates user_point and invite_code in place, persists the user and posts
	 * PPReloadUserInfoEvent; failures are ignored.
	 */
	public void reloadUserPoint() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", Common.gUser.user_id);
        paramMap.put("token", Common.gUser.token);
        HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.GET_USER_INFO_URL,
                paramMap, this, new HttpConnection.OnConnectionListener() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSucceed(Object result) {
                        if (result != null && "" != result) {
                            HashMap<String, String> user = (HashMap<String, String>) result;
                            Common.gUser.user_point = user.get("user_point");
                            Common.gUser.invite_code = user.get("invite_code");
                            // 保存数据
                            ((NailApplication) getApplication()).saveUser(Common.gUser);
                            // 发消息通知更新用户信息界面
                            PPBusProvider.getInstance().post(new PPReloadUserInfoEvent());
                        }
                    }

                    @Override
                    public void onFail(String errorMsg, int errorCode) {
                    }
                });
    }	
	
	
	
	/**
	 * Receives every object posted on the bus and dispatches on its runtime type; other types fall
	 * through untouched.
	 */
	@SuppressWarnings("unused")
	public void onEvent(Object event) {
		if (event instanceof PPSignoutEvent) {
			
			setTab(mTabHome,"home");
			
		} else if (event instanceof PPSigninEvent) {
             // After a pending "my" tap, the current tag (say "home") differs from mClickedTab's
             // tag "my", so the tab switches; otherwise nothing moves.
             if(!mTabHost.getCurrentTabTag().equals(mClickedTab.getTag())){//登录成功后再点击时跳转到相应的tag页
               setTab(mClickedTab,(String)mClickedTab.getTag());
             }
             
             ((NailApplication) getApplication()).requestFaverAddress(true, null);

		} else if (event instanceof PPSigninExpriedEvent) {
			
            // CLEAR_TOP brings this activity back to the top of the stack and removes any screens
            // opened above it.
            Intent intent = new Intent(this, PPTabhostMainActivity_.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            
            if (Util.hasBind(getApplicationContext())) {
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                String channelId = sharedPreferences.getString("channel_id", "");
                String uid = sharedPreferences.getString("user_id", "");
                PPBaiduPushHelper.deletePush(getApplicationContext(), uid, channelId);
                PushManager.stopWork(getApplicationContext());
            }
            
            // Clears the in-memory and saved user before announcing sign-out, so listeners see a
            // signed-out state.
            Common.gUser = null;
            ((NailApplication) getApplication()).saveUser(null);
            
            // This activity also receives the event it posts here, and its sign-out branch returns
            // to the home tab.
            PPSignoutEvent signoutEvent = new PPSignoutEvent();
            signoutEvent.mUserdata = this;
            PPBusProvider.getInstance().post(signoutEvent);
			
            showIntent(PPSigninActivity.class);			
			
            Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
			
		} else if (event instanceof PPOrderDataChangeEvent) {
        	
        	// Opens the order list only when the event requests it; otherwise the event needs
        	// nothing from this activity.
        	if (((PPOrderDataChangeEvent)event).mOpenOrderPage) {
        		Intent intent = new Intent(this, PPOrderActivity_.class);
        		startActivity(intent);
        	}
				
		} else if (event instanceof PPReloadUserPointEvent) {
        	reloadUserPoint();
        }		
    } 
	
	
	
	
	
	/** 
	 * 定义一个变量，来标识是否退出 
	 */ 
	private Boolean exit = false; 
	   
	private Bundle mExtra = null;
	   
	     
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Back presses are always consumed by returning true, so the system's default back
        // handling never runs; all other keys go to super.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Only the first key-down counts, so a held key or its key-up cannot count as the
            // second press.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            {
                // A second press within three seconds ends the process; the first shows a toast
                // and sets exit, which the delayed task clears after 3000 ms.
                if (exit)
                {
                    System.exit(0);
                } else
                {
                    Toast.makeText(PPTabhostMainActivity.this, "再按一次退出程序.", Toast.LENGTH_SHORT).show();
                    exit = true;
                    new Handler().postDelayed(new Runnable()
                    {
                         
                        @Override
                        public void run()
                        {
                            exit = false;
                        }
                    }, 3000);
                }
            }
        } else
        {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }     	
}
