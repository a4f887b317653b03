/*
 * Shows a product's detail page together with the artisan who offers it, and collects the booking
 * time and address before handing everything to the order-confirmation screen. After the views are
 * bound, a background task fetches the product; only when that succeeds is the artisan fetched
 * with the product's artisan_id, and each reply is drawn on the main thread. The schedule is
 * fetched lazily the first time the time picker is opened and is then cached. A chosen time and
 * address live in plain fields, and confirm() checks them before it builds the order bundle.
 */
package com.taldabex.app.artisan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPSchedulePicker;
import com.taldabex.app.artisan.ui.PPStarView;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.BackgroundThread;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.HttpConnection.OnConnectionListener;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.RandomHelper;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_order_detail)
public class PPOrderDetailActivity extends PPBaseActivity {
	
	@ViewById(R.id.nail_logo)
	RoundImageView mLogoImageView;
	
	@ViewById(R.id.product_image)
	ImageView mProductImage;
	
	@ViewById(R.id.nail_name)
	TextView mNailName;
	
	@ViewById(R.id.product_comment_number)
	TextView mProductCommentNumber;
	
	@ViewById(R.id.nail_profession)
	TextView mScoreProfession;
	
	@ViewById(R.id.nail_communicate)
	TextView mScoreCommunicate;
	
	@ViewById(R.id.nail_ontime)
	TextView mScoreOnTime;
	
	@ViewById(R.id.starview)
	PPStarView mPPStarView;
	
	@ViewById(R.id.authen1)
	ImageView mAuthenV;
	
	@ViewById(R.id.authen2)
	ImageView mAuthenS;
	
	@ViewById(R.id.authen3)
	ImageView mAuthenSafe;
	
	@ViewById(R.id.product_name)
	TextView mProductName;

	@ViewById(R.id.product_desc)
	TextView mProductDesc;
	
	@ViewById(R.id.product_price)
	TextView mProductPrice;
	
	@ViewById(R.id.product_normal_price)
	TextView mProductMarketPrice;
	
	@ViewById(R.id.order_time)
	TextView mTime;
	
	@ViewById(R.id.order_location)
	TextView mLocation;
	
	@ViewById(R.id.edit_address)
	EditText mAddress;
	
	@ViewById(R.id.button_collect_text)
	TextView mButtonCollectText;
	
	@ViewById(R.id.button_confirm)
	Button   mConfirmButton;

	/**
	 * Product reply from the server, or null until the product request succeeds. fillContent()
	 * casts is_fav to Integer, while the other values it reads are treated as strings.
	 */
	private HashMap<String, Object> mDetail     = null;
	/**
	 * Artisan reply, set only after the product has loaded. Its numeric values arrive as strings
	 * and are parsed with Integer.parseInt.
	 */
	private HashMap<String, Object> mNailDetail = null;
	/**
	 * Schedule cache: null until the first successful loadNailSchedule(), after which
	 * showSchedule() opens the picker directly.
	 */
	private HashMap<String, Object> mNailSchedule = null;
	
	private String mCurrentDate = null;
	/**
	 * Hour as a string, for example 14 becomes "14" and is shown as "<date> 14:00". A null value
	 * makes confirm() ask for a date.
	 */
	private String mCurrentTime = null;
	/**
	 * -1 marks "no address chosen yet", and confirm() refuses to proceed while the latitude still
	 * holds it.
	 */
	private double mCurrentSelectedlatitude  = -1;
	private double mCurrentSelectedlongitude = -1;
	private String[] mRandomColors = null;
	
	/**
	 * Launch extras, kept so that confirm() can reuse a name and phone passed in by the caller.
	 */
	private Bundle mExtra = null;
	/**
	 * Set once a favourite toggle succeeds, so that onBackPressed() reports RESULT_OK to the
	 * caller.
	 */
	private boolean mDataChanged = false;
	
	@AfterViews
	void afterViews() {
		mExtra = getIntent().getExtras();
		
		// The time and address are prefilled only when the launcher passes a "date" extra.
		// Otherwise they stay unset and the user must choose them.
		if ( mExtra != null && mExtra.containsKey( "date" ) ) {
			mCurrentDate = mExtra.getString( "date" );
			// Bundle.getInt returns 0 when "time" is absent, so a missing hour would display as
			// "0".
			mCurrentTime = mExtra.getInt( "time" ) + "";
			
			mTime.setText( mCurrentDate + " " + mCurrentTime + ":00" );
			
			mCurrentSelectedlatitude  = mExtra.getDouble( "latitude" );
			mCurrentSelectedlongitude = mExtra.getDouble( "longitude" );
			
			mLocation.setText( mExtra.getString( "address" ) );
			mAddress.setText( mExtra.getString( "area" ) );
		}
		
		// One entry of the product_random_colors string array is picked to tint the product image
		// background, which is visible until the cover image is shown over it.
		mRandomColors = this.getResources().getStringArray( R.array.product_random_colors );
		// random color
		int id = RandomHelper.random( mRandomColors.length );
		int color = Color.parseColor( mRandomColors[ id ] );
		
		mLogoImageView.setRectAdius( Util.dp2px( this, 53 ) );
		int w = Util.getScreenWidth( this );
		// Makes the product image at least a square that is as wide as the screen.
		mProductImage.setMinimumHeight( w );
		mProductImage.setMinimumWidth( w );
		mProductImage.setBackgroundColor( color );
		
		// Ordering stays disabled until fillContent() has a product to order.
		this.mConfirmButton.setEnabled( false );
		
		// The network request is started from a background thread. Its callbacks go back through
		// ThreadUtil.runInMainThread before they touch any view.
		BackgroundThread.post( new Runnable() {
			
			@Override
			public void run() {
				loadProductDetail();
			}
		} );
	}
	
	@Override
	protected void showIntent( Class<?> clz, Bundle args ) {
		// Every screen started through this overload uses request code 1, so onActivityResult()
		// treats any RESULT_OK reply with data as an address selection.
		Intent intent = new Intent( this, clz );
	    if ( args != null ) {
	        intent.putExtras( args );
	    }
	    startActivityForResult( intent, 1 );
	    
	    overridePendingTransition( R.anim.zoom_in, R.anim.fade_out );
	}
	
	@Click({R.id.button_collect, R.id.button_confirm, R.id.button_nail, R.id.button_my_1, R.id.button_my_2, R.id.button_my_3 })
	void onButtonClickListener( View view ) {
		switch( view.getId() ) {
		case R.id.button_collect:
			onCollect();
			break;
		case R.id.button_confirm:
			confirm();
			break;
		case R.id.button_nail:
			showNailDetail();
			break;
		case R.id.button_my_1:
			showComment();
			break;
		case R.id.button_my_2:
			showSchedule();
			break;
		case R.id.button_my_3:
			// The address search screen returns latitude, longitude, address and location, which
			// onActivityResult() reads.
			showIntent( PPSearchAddressActivity_.class, null );
			break;
		default:
			break;
		}
	}
	
	private void onCollect() {
		// Ignores a quick second tap so that two toggle requests are not sent.
		if ( Util.isFastDoubleClick() ) {
			return;
		}
		
		// mNailDetail is loaded only after mDetail is set, so this check also ensures mDetail is
		// non-null below.
		if ( mNailDetail == null ) {
			return;
		}
		
		if ( Common.gUser == null ) {
			this.showIntent( PPSigninActivity.class );
		} else {
			LoadingActivity.displayDialog( this );
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put( "product_id", ( String ) mDetail.get( "product_id" ) );
			map.put( "user_id", Common.gUser.user_id );
			map.put( "token", Common.gUser.token );
			
			// The current state is captured before the request so that the callback knows which
			// way it toggled. For example, 0 sends "1", and on success 1 is stored and the
			// favourited label and pressed icon are shown.
			final int isFav = ( Integer ) mDetail.get( "is_fav" );
			
			if ( isFav == 0 ) {
				map.put( "is_fav", "1" );
			} else {
				map.put( "is_fav", "0" );
			}
			
			HttpConnection.postData( HttpConnection.SERVER_URL + HttpConnection.USER_ADD_FAV_PRODUCT_URL, map, this, new OnConnectionListener() {
				
				@Override
				public void onSucceed( Object obj ) {
					
					LoadingActivity.closeDialog();
					
					// A successful toggle in either direction marks the data as changed for the
					// calling screen.
					mDataChanged = true;
					if ( isFav == 0 ) {
						mDetail.put( "is_fav", new Integer( 1 ) );
						
						mButtonCollectText.setText( "已收藏" );
						
						Drawable drawable = getMySelf().getResources().getDrawable( R.drawable.collection_pressed );
			            drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
			            mButtonCollectText.setCompoundDrawablePadding( Util.dp2px( getMySelf(), 5 ) ); 
			            mButtonCollectText.setCompoundDrawables( null, drawable, null, null );
			            
			            //显示toast信息  
			            Toast.makeText( getMySelf(), "收藏成功", Toast.LENGTH_SHORT).show();
					} else {
						mDetail.put( "is_fav", new Integer( 0 ) );
						
						mButtonCollectText.setText( "收藏" );
						
						Drawable drawable = getMySelf().getResources().getDrawable( R.drawable.collection_defoult );
			            drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
			            mButtonCollectText.setCompoundDrawablePadding( Util.dp2px( getMySelf(), 5 ) ); 
			            mButtonCollectText.setCompoundDrawables( null, drawable, null, null );
			            
			            //显示toast信息  
			            Toast.makeText( getMySelf(), "取消收藏成功", Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onFail( String msg, int errCode ) {
					
					LoadingActivity.closeDialog();
					
					// The sign-in-expired code is excluded from the failure toast.
					if ( errCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED ) {
						//显示toast信息  
			            Toast.makeText( getMySelf(), "失败:" + msg + "(" + errCode + ")", Toast.LENGTH_LONG ).show();
					}
				}
			} );
		}
	}
	
	/**
	 * 显示评论
	 */
	private void showComment() {
		// Does nothing until the artisan has loaded. The three counts are summed as a total, for
		// example 10 perfect + 3 medium + 1 bad = 14.
		if ( mNailDetail != null ) {
			Bundle args = new Bundle();
			args.putString( "artisan_id", ( String ) mNailDetail.get( "artisan_id" ) );
			
			// 评价统计
			int good    = Integer.parseInt( ( String ) mNailDetail.get( "comment_perfect_num" ) );
			int general = Integer.parseInt( ( String ) mNailDetail.get( "comment_medium_num" ) );
			int bad     = Integer.parseInt( ( String ) mNailDetail.get( "comment_bad_num" ) );
			
			int all     = good + general + bad;
			
			args.putInt( "total", all );
			args.putInt( "good", good );
			args.putInt( "general", general );
			args.putInt( "bad", bad );
			
			showIntent( PPCommentsActivity_.class, args );
		}
	}
	
	/**
	 * 显示美甲师信息
	 */
	private void showNailDetail() {
		if ( mNailDetail != null ) {
			Bundle args = this.getBundleFromExist();
			
			args.putString( "artisan_id", ( String ) mNailDetail.get( "artisan_id" ) );
			
			showIntent( PPNailActivity_.class, args );
		}
	}
	
	/**
	 * 确认下单
	 */
	private void confirm() {
		// Checks run in order (signed in, time chosen, address chosen), and the first failure
		// stops the order.
		if ( Common.gUser == null ) {
			showIntent( PPSigninActivity.class );
		} else if ( this.mCurrentTime == null ) {
			Util.displayDialog( null, "请选择预订日期", this );
		} else if ( this.mCurrentSelectedlatitude == -1 ) {
			Util.displayDialog( null, "请选择预订地址", this );
		} else {
			Bundle args = new Bundle();
			
			args.putString( "date", this.mCurrentDate );
			args.putString( "time", this.mCurrentTime );
			args.putDouble( "latitude", this.mCurrentSelectedlatitude );
			args.putDouble( "longitude", this.mCurrentSelectedlongitude );
			args.putString( "location",  this.mLocation.getText().toString() );
			args.putString( "address",  this.mAddress.getText().toString() );
			args.putString( "product_id", ( String ) mDetail.get( "product_id" ) );
			args.putString( "artisan_id", ( String ) mDetail.get( "artisan_id" ) );
			args.putString( "product_name", ( String ) mDetail.get( "product_name" ) );
			args.putString( "description", ( String ) mDetail.get( "description" ) );
			args.putString( "price", ( String ) mDetail.get( "price" ) );
			args.putString( "price_market", ( String ) mDetail.get( "price_market" ) );
			args.putString( "img_cover", ( String ) mDetail.get( "img_cover" ) );
			
			// A caller-supplied contact is passed through. Otherwise the signed-in user's nickname
			// and mobile become the order contact.
			if ( !mExtra.containsKey( "ordername" ) ) {
				args.putString("ordername", Common.gUser.nickname );
				args.putString("orderphone", Common.gUser.mobile );
			} else {
				args.putString( "ordername", mExtra.getString( "ordername" ) );
				args.putString( "orderphone", mExtra.getString( "orderphone" ) );
			}
			
			
			
			// Product fields come from mDetail, so this relies on the product reply having
			// arrived, which the enabled confirm button reflects.
			showIntent( PPOrderConfirmActivity_.class, args );
		}
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only request code 1 with RESULT_OK and data updates the address. A missing latitude
		// falls back to -1, which makes confirm() block again.
		if ( requestCode == 1 && resultCode == Activity.RESULT_OK && data != null ) {
			String fullAddress = data.getStringExtra( "address" );
			String location    = data.getStringExtra( "location" );
			
			this.mCurrentSelectedlatitude = data.getDoubleExtra( "latitude", -1 );
			this.mCurrentSelectedlongitude = data.getDoubleExtra(  "longitude"  , -1 );
					
			// The "address" extra fills the location label and the "location" extra fills the
			// editable address field. confirm() reads them back under "location" and "address"
			// respectively.
			mLocation.setText( fullAddress );
			mAddress.setText( location );
		}
	}

	/**
	 * Runs on the main thread after the product loads: it enables ordering and shows the product
	 * text and the favourite state.
	 */
	private void fillContent() {
		if ( mDetail != null ) {
			// 设置按钮状态可以接单了
			this.mConfirmButton.setEnabled( true );
			
			ImageCacheUtil.getInstance().displayImage( mProductImage, ( String ) mDetail.get( "img_cover" ) );
			
			mProductName.setText( ( String ) mDetail.get( "product_name" ) );
			mProductDesc.setText( ( String ) mDetail.get( "description" ) );
			// Price values are concatenated as they are, for example "88" is shown after the
			// currency sign.
			mProductPrice.setText( "￥" + mDetail.get( "price" ) );
			mProductMarketPrice.setText( "店面价:￥" + mDetail.get( "price_market" ) );
			
			int isFav = ( Integer ) mDetail.get( "is_fav" );
			
			if ( isFav == 0 ) {
				Drawable drawable = getMySelf().getResources().getDrawable( R.drawable.collection_defoult );
	            drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
	            mButtonCollectText.setCompoundDrawablePadding( Util.dp2px( getMySelf(), 5 ) ); 
	            mButtonCollectText.setCompoundDrawables( null, drawable, null, null );
	            
				mButtonCollectText.setText( "收藏" );
			} else {
				Drawable drawable = getMySelf().getResources().getDrawable( R.drawable.collection_pressed );
	            drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
	            mButtonCollectText.setCompoundDrawablePadding( Util.dp2px( getMySelf(), 5 ) ); 
	            mButtonCollectText.setCompoundDrawables( null, drawable, null, null );
	            
				mButtonCollectText.setText( "已收藏" );
			}
		}
	}
	
	/**
	 * Every parse and view update sits in one try block, so a malformed value stops the remaining
	 * updates and the exception is dropped.
	 */
	private void fillNailContent() {
		if ( mNailDetail != null ) {
			try {
				ImageCacheUtil.getInstance().displayImage( mLogoImageView,
						( String )mNailDetail.get( "avatar" ),
						ImageCacheUtil.getInstance().getDisplayConfig( R.drawable.default_avatar,
								R.drawable.default_avatar,
								R.drawable.default_avatar ) );
				mNailName.setText( ( String )mNailDetail.get( "nickname" ) );
				// The star view receives the "score" string parsed to an int, for example "4"
				// gives 4.
				mPPStarView.setScore( Integer.parseInt( ( String )mNailDetail.get( "score" ) ) );
				// Html.fromHtml colours only the value black and leaves the label in the view's
				// own colour.
				mScoreProfession.setText( Html.fromHtml( "专业: <font color='#000'>" + mNailDetail.get( "professional" ) + "</font>" ) );
				mScoreCommunicate.setText( Html.fromHtml( "沟通: <font color='#000'>" + mNailDetail.get( "communication" ) + "</font>" ) );
				mScoreOnTime.setText( Html.fromHtml( "守时: <font color='#000'>" + mNailDetail.get( "punctuality" )  + "</font>" ) );
				
				// 评价统计
				int good    = Integer.parseInt( ( String ) mNailDetail.get( "comment_perfect_num" ) );
				int general = Integer.parseInt( ( String ) mNailDetail.get( "comment_medium_num" ) );
				int bad     = Integer.parseInt( ( String ) mNailDetail.get( "comment_bad_num" ) );
				
				int all = good + general + bad;
				
				// Shows the sum of the three comment counts, computed as in showComment().
				mProductCommentNumber.setText( all + "条" );
				
				// 是否通过V认证
				int is_v = Integer.parseInt( ( String ) mNailDetail.get( "is_v" ) );
				// Badges are only made visible, never hidden, so a value other than "1" leaves the
				// badge as the layout defines it.
				if ( is_v == 1 ) {
					mAuthenV.setVisibility( View.VISIBLE );
				}
				
				// 是否通过三证认证
				int is_s = Integer.parseInt( ( String ) mNailDetail.get( "is_s" ) );
				if ( is_s == 1 ) {
					mAuthenS.setVisibility( View.VISIBLE	);
				}
				
				// 是否通过个人认证
				int is_i = Integer.parseInt( ( String ) mNailDetail.get( "is_i" ) );
				if ( is_i == 1 ) {
					mAuthenSafe.setVisibility( View.VISIBLE	);
				}
			} catch ( Exception e ) {
				
			}
		}
	}

	/**
	 * 加载产品信息
	 */
	private void loadProductDetail() {
		// Needs a product_id extra. Without extras nothing is requested, and the confirm button
		// stays disabled.
		Bundle args = this.getIntent().getExtras();
		
		if ( args != null ) {
			final Activity context = this;
		
			HashMap<String, String> map = new HashMap<String, String>();
			map.put( "product_id", args.getString( "product_id" ) );
			
			// User credentials are added only when signed in, which lets the server compute is_fav
			// for that user.
			if ( Common.gUser != null ) {
				map.put( "user_id", Common.gUser.user_id );
				map.put( "token", Common.gUser.token );
			}
			
			HttpConnection.postData( HttpConnection.SERVER_URL + HttpConnection.PRODUCT_DETAIL_URL, map, this, new OnConnectionListener() {
				
				@SuppressWarnings( "unchecked" )
				@Override
				public void onSucceed( Object obj ) {
					if ( obj != null && "" != obj ) {
						Util.log( "Load product detail finish" );
						
						mDetail = ( HashMap<String, Object> )obj;
						
						if ( mDetail != null ) {
							// The artisan request depends on the artisan_id in the product reply,
							// so the two loads always run in this order.
							loadNailDetail( ( String ) mDetail.get( "artisan_id" ) );
							
							// fillContent() touches views, so it is sent to the main thread.
							ThreadUtil.runInMainThread( context, new Runnable() {
								
								@Override
								public void run() {
									fillContent();
								}
							} );
						}
					}
				}
				
				@Override
				public void onFail( String msg, int errCode ) {
					if ( errCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED ) {
						//显示toast信息  
			            Toast.makeText( context, "请求作品详情失败:" + msg + "(" + errCode + ")", Toast.LENGTH_LONG).show();
					}
				}
			} );
		}
	}

	/**
	 * 加载美甲师信息
	 * @param artisan_id
	 */
	private void loadNailDetail( String artisan_id ) {
		final Activity context = this;
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put( "artisan_id", artisan_id );
		
		if ( Common.gUser != null ) {
			map.put( "user_id", Common.gUser.user_id );
			map.put( "token", Common.gUser.token );
		}
		
		// The artisan reply replaces mNailDetail and is drawn on the main thread by
		// fillNailContent().
		HttpConnection.postData( HttpConnection.SERVER_URL + HttpConnection.NAIL_DETAIL_URL, map, this, new OnConnectionListener() {
			
			@SuppressWarnings( "unchecked" )
			@Override
			public void onSucceed( Object obj ) {
				if ( obj != null && "" != obj ) {
					Util.log( "Load nail detail finish" );
					
					mNailDetail = ( HashMap<String, Object> )obj;
					
					ThreadUtil.runInMainThread( context, new Runnable() {
						
						@Override
						public void run() {
							fillNailContent();
						}
					});
				}
			}
			
			@Override
			public void onFail( String msg, int errCode ) {
				if ( errCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED ) {
					//显示toast信息  
		            Toast.makeText( context, "请求美甲师信息失败:" + msg + "(" + errCode + ")", Toast.LENGTH_LONG).show();
				}
			}
		} );
	}
	
	/**
	 * The first call only starts loading. When the schedule arrives, the success callback calls
	 * this method again, which now takes the picker branch. Nothing happens if the product has not
	 * loaded.
	 */
	private void showSchedule() {
		Util.hideInput( this );
		
		if ( mNailSchedule == null ) {
			if ( mDetail != null ) {
				loadNailSchedule( ( String ) mDetail.get( "artisan_id" ) );
			}
		} else {
			final PPSchedulePicker picker = new PPSchedulePicker();
			picker.displayAlert( this, mNailSchedule , new OnItemClickListener() {
			    @Override
			    public void onItemClick( AdapterView<?> adapter, View arg1, int position, long id) {
			        // The picked item is the hour string, and the date comes from the picker's
			        // current day.
			        mCurrentTime = ( String ) ( adapter.getItemAtPosition( position ) );
			        mCurrentDate = picker.getCurrentDate();
			        mTime.setText( mCurrentDate + " " + mCurrentTime + ":00" );
			        
			        picker.dismissAlert();
			    }
			} );
		}
	}

	/**
	 * 获取美甲师排程信息
	 * @param artisan_id
	 */
	private void loadNailSchedule( String artisan_id ) {
		final Activity context = this;
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put( "artisan_id", artisan_id );
		
		// Unlike the product and artisan requests, this one sends only the artisan_id, with no
		// user credentials.
		HttpConnection.postData( HttpConnection.SERVER_URL + HttpConnection.NAIL_SCHEDULE_URL, map, this, new OnConnectionListener() {
			
			@SuppressWarnings( "unchecked" )
			@Override
			public void onSucceed( Object obj ) {
				if ( obj != null && "" != obj ) {
					Util.log( "Load nail schedule finish" );
					
					// Caching the schedule here means that later taps open the picker without
					// another request.
					mNailSchedule = ( HashMap<String, Object> )obj;
					
					if ( mNailSchedule != null ) {
						showSchedule();
					}
				}
			}
			
			@Override
			public void onFail( String msg, int errCode ) {
				//显示toast信息  
	            Toast.makeText( context, "请求美甲师排程信息失败:" + msg + "(" + errCode + ")", Toast.LENGTH_LONG).show();
			}
		} );
	}
	
	@Override
	public void onBackPressed() {
		// When this activity is embedded in a parent activity, the result is set on the parent,
		// because that is what the launching screen receives.
		if ( mDataChanged ) {
			if ( this.getParent() == null ) {
				this.setResult( Activity.RESULT_OK, null );
			} else {
				this.getParent().setResult( Activity.RESULT_OK, null );
			}
		}
		
		super.onBackPressed();
	}
	
	/**
	 * This screen has no list, so the base class's adapter hook returns null and requestData does
	 * nothing.
	 */
	@Override
	protected PPBaseAdapter getAdapter() {
		return null;
	}
	
	@Override
	protected void requestData( int offset ) {
	}
}
