/*
 * Shows one artisan's profile as a grid header (avatar, name, review counts, order count, skill
 * tags and a favourite toggle) above a paged list of that artisan's products, with popup menus for
 * sorting and for filtering by category. afterViews wires the header that getHeader inflated,
 * builds both menus, then starts two independent requests: loadDetail fills mDetail and renders
 * the header through fillContent, and requestData appends product pages to mItemList. Picking a
 * sort or category rewrites mSortMethod, mSortType or mCategoryID and triggers a reload that reads
 * them. A favourite toggle sets mDataChanged, which onBackPressed turns into RESULT_OK for the
 * caller.
 */
package com.taldabex.app.artisan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.adapter.PPProductAdapter;
import com.taldabex.app.artisan.adapter.PPProductAdapter.OnProductClickListener;
import com.taldabex.app.artisan.bean.PPDataProvider;
import com.taldabex.app.artisan.bean.PPProduct;
import com.taldabex.app.artisan.ui.LoadingActivity;
import com.taldabex.app.artisan.ui.PPGridViewHeader;
import com.taldabex.app.artisan.ui.RoundImageView;
import com.taldabex.app.artisan.util.HttpConnection;
import com.taldabex.app.artisan.util.HttpConnection.OnConnectionListener;
import com.taldabex.app.artisan.util.ImageCacheUtil;
import com.taldabex.app.artisan.util.ThreadUtil;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 作品列表
 */
@SuppressLint("ClickableViewAccessibility")
@EActivity(R.layout.layout_activity_nail)
public class PPNailActivity extends PPBaseActivity
{

    /**
     * Anchors in the header that open the sort and category menus; the sort popup drops down from
     * mButtonSort.
     */
    public View mButtonSort = null;
    public View mButtonType = null;

    /**
     * Header labels that echo the text of the currently chosen sort and category buttons.
     */
    private TextView mSort = null;
    private TextView mType = null;

    /**
     * Header view created in getHeader; afterViews looks up every header widget inside it, so
     * getHeader must have run before afterViews.
     */
    private View mHeader = null;

    private RoundImageView mLogoImageView = null;
    private TextView mNailName = null;

    private Button mButtonOrder = null;

    /**
     * Favourite toggle; its selected state mirrors mDetail's is_fav, 0 meaning not selected.
     */
    @ViewById(R.id.button_faver)
    ImageButton mButtonFaver;

    private TextView mTotalScore = null;
    private TextView mGoodScore = null;
    private TextView mGeneralScore = null;
    private TextView mBadScore = null;

    /**
     * Popup holding the four sort buttons; built once in initSortMenu and shown or dismissed as
     * needed.
     */
    private PopupWindow mSortContainer = null;

    private Button mSortDefault = null;

    private Button mSortTradeNumber = null;
    private Button mSortLowUp = null;
    private Button mSortUpLow = null;

    /**
     * The sort button now marked selected, which is the default button at first; a click on it
     * again only closes the menu.
     */
    private Button mCurrentSort = null;

    /**
     * Values sent as sort_type; only the two price sorts use them.
     */
    private static String SORT_ACS = "asc";
    private static String SORT_DES = "desc";

    private TextView mTradeNumber = null;

    @ViewById(R.id.edit_start_price)
    EditText mEditStartPrice;
    @ViewById(R.id.edit_end_price)
    EditText mEditEndPrice;

    /**
     * Sort key sent to the server; null means the sort and sort_type parameters are left out of
     * the request.
     */
    private String mSortMethod = null;
    /**
     * Direction sent with mSortMethod; the default and trade choices set it to an empty string.
     */
    private String mSortType = SORT_ACS;

    /**
     * All products loaded so far across pages; cleared when a request starts at offset 0.
     */
    private ArrayList<PPProduct> mItemList = new ArrayList<PPProduct>();

    /**
     * Artisan detail map from the detail request; null until that request succeeds, and the click
     * handlers that read it first check for null.
     */
    private HashMap<String, Object> mDetail = null;

    /**
     * Set when a favourite toggle succeeds, so onBackPressed reports RESULT_OK to the caller.
     */
    private boolean mDataChanged = false;

    /**
     * Guards requestData so only one product request runs at a time; every callback path clears
     * it.
     */
    private boolean mRequesting = false;

    /**
     * Category popup and its currently selected button, which is button_type1 at first.
     */
    private PopupWindow mTypeMenu = null;
    private Button mCurrentType = null;

    /**
     * Header row that holds one tag view per skill code in mDetail.
     */
    private LinearLayout mSkillContainer = null;

    /**
     * Category filter sent as "category"; both the initial empty string and the null set by
     * button_type1 leave the parameter out, because TextUtils.isEmpty treats them alike.
     */
    private String mCategoryID = "";

    /**
     * Runs once the annotated views are bound: it wires the header widgets, builds both popups,
     * then starts the detail load and the first product page at mOffset.
     */
    @AfterViews
    void afterViews()
    {
        mSort = (TextView) mHeader.findViewById(R.id.sort);
        mType = (TextView) mHeader.findViewById(R.id.sort_type);

        mButtonSort = mHeader.findViewById(R.id.sort_container);
        mButtonType = mHeader.findViewById(R.id.sort_type_container);

        mButtonSort.setOnClickListener(mClickListener);
        mButtonType.setOnClickListener(mClickListener);

        mLogoImageView = (RoundImageView) mHeader.findViewById(R.id.nail_logo);
        // Corner radius of 73 dp, turned into pixels for the current screen density.
        mLogoImageView.setRectAdius(Util.dp2px(this, 73));
        mNailName = (TextView) mHeader.findViewById(R.id.nail_name);
        mButtonOrder = (Button) mHeader.findViewById(R.id.button_order);
        mTotalScore = (TextView) mHeader.findViewById(R.id.nail_total);
        mGoodScore = (TextView) mHeader.findViewById(R.id.nail_good);
        mGeneralScore = (TextView) mHeader.findViewById(R.id.nail_general);
        mBadScore = (TextView) mHeader.findViewById(R.id.nail_bad);
        mTradeNumber = (TextView) mHeader.findViewById(R.id.nail_tradenumber);

        mLogoImageView.setOnClickListener(mClickListener);
        mButtonOrder.setOnClickListener(mClickListener);
        mButtonFaver.setOnClickListener(mClickListener);

        View commentView = mHeader.findViewById(R.id.container3);
        commentView.setOnClickListener(mClickListener);

        mSkillContainer = (LinearLayout) mHeader.findViewById(R.id.nail_tag_container);

        ((PPGridViewHeader) mHeader).setTouchListener(new PPGridViewHeader.TouchEventListener()
        {

            @Override
            public void OnTouchEvent(MotionEvent event)
            {
                // Any touch that starts on the header closes whichever menu is open.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    resetMenu();
                }
            }
        });

        // Both menus must exist before any click handler or onBackPressed calls isShowing on them.
        initSortMenu();
        initTypeMenu();

        // Detail and product list load in parallel; neither waits for the other.
        loadDetail();
        requestData(mOffset);
    }

    /**
     * Builds a small centred, grey, 11-sized label for one skill code; codes 1 to 5 map to fixed
     * labels and any other code yields a tag with empty text.
     */
    private TextView getTagButton(int skill)
    {
        TextView tagButton = new TextView(this);
        tagButton.setGravity(Gravity.CENTER);
        tagButton.setBackgroundResource(R.drawable.icon_list_classify);

        String text = "";

        switch (skill)
        {

        case 1:
            text = "美甲";
            break;

        case 2:
            text = "美足";
            break;

        case 3:
            text = "美睫";
            break;

        case 4:
            text = "脱毛";
            break;

        case 5:
            text = "护理";
            break;

        default:
            break;
        }

        tagButton.setText(text);
        tagButton.setTextColor(getResources().getColor(R.color.theme_color_AAAAAA));
        tagButton.setTextSize(11f);

        return tagButton;
    }

    /**
     * Builds the full-screen category popup; button_type1 starts selected to match the unfiltered
     * first request.
     */
    private void initTypeMenu()
    {
        View content = View.inflate(this, R.layout.layout_menu_artist_type, null);
        mTypeMenu = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Touches that no child button consumes reach this listener; lifting or cancelling them
        // closes the menu. Returning false leaves the event unconsumed.
        content.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    showTypeMenu(false);
                }
                return false;
            }
        });

        // The same local variable is reused for each of the five buttons; all of them share
        // typeClickListener.
        View button = content.findViewById(R.id.button_type1);
        button.setOnClickListener(typeClickListener);
        button.setSelected(true);

        mCurrentType = (Button) button;

        button = content.findViewById(R.id.button_type2);
        button.setOnClickListener(typeClickListener);

        button = content.findViewById(R.id.button_type3);
        button.setOnClickListener(typeClickListener);

        button = content.findViewById(R.id.button_type4);
        button.setOnClickListener(typeClickListener);

        button = content.findViewById(R.id.button_type5);
        button.setOnClickListener(typeClickListener);

    }

    /**
     * Builds the full-screen sort popup with the default button selected, which matches
     * mSortMethod starting as null.
     */
    private void initSortMenu()
    {
        View content = View.inflate(this, R.layout.layout_menu_artist_sort, null);
        mSortContainer = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // As in the category menu, a touch on the popup's background closes it when the touch ends
        // or is cancelled.
        content.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    showSortContainer(false);
                }
                return false;
            }
        });

        mSortDefault = (Button) content.findViewById(R.id.button_default);
        mSortDefault.setSelected(true);

        mCurrentSort = mSortDefault;

        mSortTradeNumber = (Button) content.findViewById(R.id.button_trade);
        mSortLowUp = (Button) content.findViewById(R.id.button_low_up);
        mSortUpLow = (Button) content.findViewById(R.id.button_up_low);

        // All four sort buttons share one listener, which tells them apart by view id.
        mSortDefault.setOnClickListener(mSortButtonListener);
        mSortTradeNumber.setOnClickListener(mSortButtonListener);
        mSortUpLow.setOnClickListener(mSortButtonListener);
        mSortLowUp.setOnClickListener(mSortButtonListener);
    }

    /**
     * One handler for every header click, dispatched by view id; each menu anchor closes the other
     * menu before it toggles its own, so at most one popup is open.
     */
    private OnClickListener mClickListener = new OnClickListener()
    {

        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.nail_logo:
                clickLogo();
                break;

            case R.id.button_order:
                clickOrder();
                break;

            // Closes any open menu before the favourite request shows its loading dialog.
            case R.id.button_faver:
                resetMenu();
                clickFavor();
                break;

            case R.id.container3:
                clickComment();
                break;

            case R.id.sort_container:
                showTypeMenu(false);
                showSortMethod();
                break;

            case R.id.sort_type_container:
                showSortContainer(false);
                showTypeMenu();
                break;

            default:
                break;
            }

        }
    };

    /**
     * Opens the authentication screen with the whole detail map; does nothing until detail has
     * loaded or if the click came too fast after the previous one.
     */
    private void clickLogo()
    {
        if (!Util.isFastDoubleClick() && mDetail != null)
        {
            Bundle extra = new Bundle();
            extra.putSerializable("nail", mDetail);
            showIntent(PPNailAuthenActivity_.class, extra);
        }
    }

    /**
     * Signed-out users go to sign-in; otherwise, once detail is loaded, opens a direct order for
     * this artisan.
     */
    private void clickOrder()
    {
        if (!Util.isFastDoubleClick())
        {
            if (Common.gUser == null)
            {
                showIntent(PPSigninActivity.class);
            }
            else if (mDetail != null)
            {
                Bundle extra = new Bundle();
                // "from" is put before putAll, so a "from" key in the existing bundle would
                // replace it.
                extra.putString("from", PPNailActivity.class.getSimpleName());

                // putAll runs before the puts below, so product_id, artisan_id, img_cover, price
                // and skill always override any same-named keys carried over from the existing
                // bundle.
                extra.putAll(getBundleFromExist());

                // Sends product_id "0" and price "50" as literal strings, with the other fields
                // taken from mDetail.
                extra.putString("product_id", "0");
                extra.putString("artisan_id", (String) mDetail.get("artisan_id"));
                extra.putString("img_cover", (String) mDetail.get("avatar"));
                extra.putString("price", "50");
                extra.putString("skill", (String) mDetail.get("skill"));

                showIntent(PPOrderDirectlyActivity_.class, extra);
            }
        }
    }

    /**
     * Sign-in is required; there is no null check on mDetail here because addToFaver makes it.
     */
    private void clickFavor()
    {
        if (!Util.isFastDoubleClick())
        {
            if (Common.gUser == null)
            {
                showIntent(PPSigninActivity.class);
            }
            else
            {
                addToFaver();
            }
        }
    }

    /**
     * Passes the artisan id and the three review counts, plus their sum, to the comments screen.
     */
    private void clickComment()
    {
        if (!Util.isFastDoubleClick() && mDetail != null)
        {
            Bundle extra = new Bundle();
            extra.putString("artisan_id", (String) mDetail.get("artisan_id"));

            // All three count fields must be numeric strings; Integer.parseInt throws on null or
            // non-numeric text. Example: "12", "3", "1" give a total of 16.
            int good = Integer.parseInt((String) mDetail.get("comment_perfect_num"));
            int general = Integer.parseInt((String) mDetail.get("comment_medium_num"));
            int bad = Integer.parseInt((String) mDetail.get("comment_bad_num"));

            extra.putInt("total", good + general + bad);
            extra.putInt("good", good);
            extra.putInt("general", general);
            extra.putInt("bad", bad);

            showIntent(PPCommentsActivity_.class, extra);
        }
    }

    /**
     * Closes both popups; each call is a no-op when that popup is not showing.
     */
    private void resetMenu()
    {
        showTypeMenu(false);
        showSortContainer(false);
    }

    /**
     * Toggles the favourite on the server and, on success, flips is_fav locally. Example: is_fav 0
     * sends "1", and on success stores 1 and selects the button; any non-zero value sends "0".
     */
    private void addToFaver()
    {
        if (mDetail != null)
        {
            // The loading dialog is closed in both callbacks, so every outcome dismisses it.
            LoadingActivity.displayDialog(this);

            HashMap<String, String> paramMap = new HashMap<String, String>();

            paramMap.put("artisan_id", (String) mDetail.get("artisan_id"));
            paramMap.put("user_id", Common.gUser.user_id);
            paramMap.put("token", Common.gUser.token);

            // is_fav must be an Integer in mDetail; the cast and unboxing throw if it is missing
            // or of another type. The value is captured as final so the callbacks act on the state
            // at request time.
            final int isFav = (Integer) mDetail.get("is_fav");

            if (isFav == 0)
            {
                paramMap.put("is_fav", "1");
            }
            else
            {
                paramMap.put("is_fav", "0");
            }

            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.USER_ADD_FAV_URL, paramMap, this,
                    new OnConnectionListener()
                    {

                        @Override
                        public void onSucceed(Object result)
                        {
                            LoadingActivity.closeDialog();

                            if (isFav == 0)
                            {
                                mDetail.put("is_fav", new Integer(1));
                                mButtonFaver.setSelected(true);

                                Toast.makeText(PPNailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                mDetail.put("is_fav", new Integer(0));
                                mButtonFaver.setSelected(false);

                                Toast.makeText(PPNailActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
                            }

                            // Only a successful toggle marks the screen as changed for the caller.
                            mDataChanged = true;
                        }

                        @Override
                        public void onFail(String errorMsg, int errorCode)
                        {
                            LoadingActivity.closeDialog();

                            // No toast is shown for the sign-in-expired error code; every other
                            // failure shows the message and code.
                            if (errorCode != HttpConnection.ERROR_CODE_SIGNIN_EXPRIED)
                            {
                                Toast.makeText(PPNailActivity.this, "失败:" + errorMsg + "(" + errorCode + ")", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
        }

    }

    /**
     * Renders the header from mDetail; does nothing if detail has not loaded. It touches views, so
     * loadDetail calls it through ThreadUtil.runInMainThread.
     */
    private void fillContent()
    {
        if (mDetail != null)
        {
            // Uses the same default avatar drawable for all three configuration slots passed to
            // getDisplayConfig.
            ImageCacheUtil.getInstance().displayImage(mLogoImageView, (String) mDetail.get("avatar"),
                    ImageCacheUtil.getInstance().getDisplayConfig(R.drawable.default_avatar, R.drawable.default_avatar, R.drawable.default_avatar));

            mNailName.setText((String) mDetail.get("nickname"));

            // Same parsing as clickComment; the total shown is the sum of the three counts.
            int good = Integer.parseInt((String) mDetail.get("comment_perfect_num"));
            int general = Integer.parseInt((String) mDetail.get("comment_medium_num"));
            int bad = Integer.parseInt((String) mDetail.get("comment_bad_num"));

            mTotalScore.setText("总评:" + (good + general + bad));
            mGoodScore.setText("好评:" + good);
            mGeneralScore.setText("中评:" + general);
            mBadScore.setText("差评:" + bad);

            // order_num is concatenated as it is, so a null value would show as the text "null".
            mTradeNumber.setText("共接单" + mDetail.get("order_num") + "次");

            // The button's selected state mirrors is_fav: 0 means not a favourite.
            int isFav = (Integer) mDetail.get("is_fav");

            if (isFav == 0)
            {
                mButtonFaver.setSelected(false);
            }
            else
            {
                mButtonFaver.setSelected(true);
            }

            // Old tags are removed first so that a repeated fill does not duplicate them.
            mSkillContainer.removeAllViews();

            String skillsString = (String) mDetail.get("skill");

            if (skillsString != null)
            {
                // skill is a comma-separated list of codes. Example: "1,3" yields two tags, for
                // codes 1 and 3.
                String[] skills = skillsString.split(",");

                for (String skillString : skills)
                {
                    // Integer.valueOf throws on tokens that are not plain integers, such as ones
                    // with spaces around the comma.
                    int skill = Integer.valueOf(skillString);

                    TextView tagbutton = getTagButton(skill);

                    LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // A 7 dp right margin spaces the tags apart.
                    params.setMargins(0, 0, Util.dp2px(this, 7), 0);

                    mSkillContainer.addView(tagbutton, params);
                }
            }
        }
    }

    /**
     * Requests the artisan detail for the artisan_id in the launch extras and stores it in
     * mDetail; without extras nothing is requested.
     */
    private void loadDetail()
    {
        Bundle extraData = getIntent().getExtras();

        if (extraData != null)
        {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("artisan_id", extraData.getString("artisan_id"));

            // Credentials are added only when a user is signed in; the request is still sent
            // without them.
            if (Common.gUser != null)
            {
                paramMap.put("user_id", Common.gUser.user_id);
                paramMap.put("token", Common.gUser.token);
            }

            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.NAIL_DETAIL_URL, paramMap, this,
                    new OnConnectionListener()
                    {

                        @SuppressWarnings("unchecked")
                        @Override
                        public void onSucceed(Object result)
                        {
                            if (result != null && "" != result)
                            {
                                Util.log("Load product finish");

                                // mDetail is assigned on the callback thread, and only the view
                                // work is handed to the main thread.
                                mDetail = (HashMap<String, Object>) result;

                                // On failure mDetail stays null, so the logo, order and comment
                                // clicks keep doing nothing.
                                ThreadUtil.runInMainThread(PPNailActivity.this, new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        fillContent();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFail(final String errorMsg, final int errorCode)
                        {
                            // The failure toast is also shown through runInMainThread.
                            ThreadUtil.runInMainThread(PPNailActivity.this, new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    Toast.makeText(PPNailActivity.this, "加载美甲作品失败:" + errorMsg + "(" + errorCode + ")", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Inflates the header and keeps it in mHeader; afterViews depends on this field being set.
     */
    @Override
    protected View getHeader()
    {
        mHeader = getLayoutInflater().inflate(R.layout.layout_activity_nail_header, null);
        return mHeader;
    }

    /**
     * Builds the product adapter; a tap on a product opens its detail with this artisan's data
     * attached.
     */
    @Override
    protected PPBaseAdapter getAdapter()
    {
        PPProductAdapter adapter = new PPProductAdapter(this);

        adapter.setListener(new OnProductClickListener()
        {

            @Override
            public void click(PPProduct product)
            {
                // Starts from the existing bundle and adds product_id plus mDetail, which is null
                // if detail has not loaded yet.
                Bundle extraData = getBundleFromExist();
                extraData.putString("product_id", product.product_id);
                extraData.putSerializable("nail", mDetail);

                showIntent(PPArtistDetailActivity_.class, extraData);
            }
        });

        return adapter;
    }

    /**
     * Loads one page of products starting at offset and appends it to mItemList. It expects launch
     * extras with artisan_id and a set Common.gCurrentCity; calls made while a request is in
     * flight are ignored.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void requestData(int offset)
    {
        if (!mRequesting)
        {
            mRequesting = true;

            // Offset 0 means a fresh load: the end-of-list flag is cleared and the list is emptied
            // at once so old items do not stay visible.
            if (offset == 0)
            {
                mHasNoMore = false;
                mItemList.clear();
                mAdapter.notifyDataSetChanged();
            }

            Bundle extraData = getIntent().getExtras();

            HashMap<String, String> paramMap = new HashMap<String, String>();

            paramMap.put("city", Common.gCurrentCity.code);

            paramMap.put("artisan_id", extraData.getString("artisan_id"));

            // With the default sort, neither sort parameter is sent. The trade sort sends an empty
            // sort_type.
            if (mSortMethod != null)
            {
                paramMap.put("sort", mSortMethod);
                paramMap.put("sort_type", mSortType);
            }

            if (!TextUtils.isEmpty(mCategoryID))
            {
                paramMap.put("category", mCategoryID);
            }

            // Offset and page size are sent as decimal strings. Example: the second page with a
            // page size of 10 starts at offset "10".
            paramMap.put("global", "1");
            paramMap.put("offset", "" + offset);
            paramMap.put("size", "" + ONE_PAGE_SIZE);

            HttpConnection.postData(HttpConnection.SERVER_URL + HttpConnection.PRODUCT_LIST_URL, paramMap, this,
                    new OnConnectionListener()
                    {

                        @Override
                        public void onSucceed(Object result)
                        {
                            if (result != null && "" != result)
                            {
                                // The response is expected to be a map whose "product" entry is a
                                // list of string maps; each one becomes a PPProduct.
                                ArrayList<HashMap<String, String>> products = (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) result).get("product");

                                // A non-empty page is appended and the adapter gets the whole
                                // accumulated list again.
                                if (products != null && products.size() > 0)
                                {
                                    for (HashMap<String, String> product : products)
                                    {
                                        PPProduct productObj = PPDataProvider.getProductObject(product);
                                        mItemList.add(productObj);
                                    }

                                    mAdapter.setItems(mItemList);
                                    finishLoading();

                                    Util.log("Load product finish");
                                }
                                else
                                {
                                    // An empty page with no items at all resets the offset and the
                                    // loading views; an empty page after earlier pages just marks
                                    // the end of the list.
                                    if (mItemList.size() == 0)
                                    {
                                        mHasNoMore = true;
                                        mOffset = 0;
                                        resetLoadingViews();
                                    }
                                    else
                                    {
                                        mHasNoMore = true;
                                        finishLoading();
                                    }
                                }

                                // mRequesting is cleared on every path, including an empty or null
                                // result, so the next request can start.
                                mRequesting = false;
                            }
                            else
                            {
                                mRequesting = false;
                            }
                        }

                        @Override
                        public void onFail(String errorMsg, int errorCode)
                        {
                            // On failure the loading state shows an error and the guard is
                            // released so a retry can run.
                            finishLoadingWithError();
                            mRequesting = false;
                        }
                    });
        }
    }

    /**
     * Shows (true) or hides (false) the sort popup, dropping it 1 pixel below mButtonSort; hiding
     * when it is not showing does nothing.
     */
    private void showSortContainer(boolean show)
    {
        if (show)
        {
            mSortContainer.showAsDropDown(mButtonSort, 0, 1);
        }
        else
        {
            if (mSortContainer.isShowing())
            {
                mSortContainer.dismiss();
            }
        }
    }

    /**
     * Applies a sort choice: it moves the check mark and selection to the tapped button, maps the
     * button to a sort key and direction, updates the header label, closes the menu and reloads.
     */
    private OnClickListener mSortButtonListener = new OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            // Picking the sort that is already active only closes the menu, with no reload.
            if (mCurrentSort == view)
            {
                showSortContainer(false);
            }
            else
            {
                if (mCurrentSort != null)
                {
                    mCurrentSort.setCompoundDrawables(null, null, null, null);
                    mCurrentSort.setSelected(false);
                }

                mCurrentSort = (Button) view;

                // setCompoundDrawables does not size the drawable itself, so its bounds are set to
                // its intrinsic size first; otherwise the check mark would not appear.
                Drawable drawable = getMySelf().getResources().getDrawable(R.drawable.uni_selected_tag);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                mCurrentSort.setCompoundDrawables(null, null, drawable, null);
                mCurrentSort.setSelected(true);

                switch (view.getId())
                {
                // Default clears the sort key, so requestData sends no sort parameters.
                case R.id.button_default:
                    mSortMethod = null;
                    mSortType = "";
                    break;

                case R.id.button_trade:
                    mSortMethod = "trade_number";
                    mSortType = "";
                    break;

                // Both price options share the key "price" and differ only in direction: low to
                // high sends "asc", high to low sends "desc".
                case R.id.button_low_up:
                    mSortMethod = "price";
                    mSortType = SORT_ACS;
                    break;

                case R.id.button_up_low:
                    mSortMethod = "price";
                    mSortType = SORT_DES;
                    break;

                default:
                    break;
                }

                mSort.setText(mCurrentSort.getText());

                showSortContainer(false);

                // The reload is passed to ThreadUtil.runInMainThread with 300 and runs after the
                // menu has been dismissed, not inside this click.
                ThreadUtil.runInMainThread(getMySelf(), new Runnable()
                {

                    @Override
                    public void run()
                    {
                        loadAgain();
                    }
                }, 300);
            }
        }
    };

    /**
     * Toggles the sort popup: it dismisses it if it is showing, otherwise drops it below
     * mButtonSort.
     */
    private void showSortMethod()
    {
        if (mSortContainer.isShowing())
        {
            mSortContainer.dismiss();
        }
        else
        {
            mSortContainer.showAsDropDown(mButtonSort, 0, 1);
        }
    }

    /**
     * Applies a category choice in the same way as the sort listener, but it only toggles the
     * selected state and uses loadAgainFromPullToRefresh for the reload.
     */
    private OnClickListener typeClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Picking the category that is already active only closes the menu.
            if (v == mCurrentType)
            {
                showTypeMenu(false);
            }
            else
            {
                if (mCurrentType != null)
                {
                    mCurrentType.setSelected(false);
                }

                mCurrentType = (Button) v;
                mCurrentType.setSelected(true);

                switch (v.getId())
                {
                case R.id.button_type1:
                    // null clears the filter; requestData's isEmpty check then leaves out the
                    // category parameter.
                    mCategoryID = null;
                    break;

                case R.id.button_type2:
                    mCategoryID = "1";
                    break;

                case R.id.button_type3:
                    mCategoryID = "2";
                    break;

                // The ids do not follow button order: button_type4 sends "5" and button_type5
                // sends "3".
                case R.id.button_type4:
                    mCategoryID = "5";
                    break;

                case R.id.button_type5:
                    mCategoryID = "3";
                    break;

                default:
                    break;
                }

                mType.setText(mCurrentType.getText());

                showTypeMenu(false);

                ThreadUtil.runInMainThread(getMySelf(), new Runnable()
                {

                    @Override
                    public void run()
                    {
                        loadAgainFromPullToRefresh();
                    }
                }, 300);
            }
        }
    };

    /**
     * Shows (true) or hides (false) the category popup, anchored 1 pixel below the activity's
     * linearLayout1 rather than the header anchor.
     */
    private void showTypeMenu(boolean show)
    {
        if (show)
        {
            mTypeMenu.showAsDropDown(findViewById(R.id.linearLayout1), 0, 1);
        }
        else
        {
            if (mTypeMenu.isShowing())
                mTypeMenu.dismiss();
        }
    }

    /**
     * Toggle form used by the header click: it dismisses the popup if it is showing, otherwise
     * shows it at the same anchor.
     */
    private void showTypeMenu()
    {
        if (mTypeMenu.isShowing())
            mTypeMenu.dismiss();
        else
        {
            mTypeMenu.showAsDropDown(findViewById(R.id.linearLayout1), 0, 1);
        }
    }

    /**
     * Back closes an open popup first, with the category menu before the sort menu; only when
     * neither is open does it report any change and finish.
     */
    @Override
    public void onBackPressed()
    {
        if (mTypeMenu.isShowing())
        {
            mTypeMenu.dismiss();
        }
        else if (mSortContainer.isShowing())
        {
            mSortContainer.dismiss();
        }
        else
        {
            // RESULT_OK goes to the parent activity when this one is embedded in another,
            // otherwise to this activity.
            if (mDataChanged)
            {
                if (getParent() == null)
                {
                    setResult(Activity.RESULT_OK, null);
                }
                else
                {
                    getParent().setResult(Activity.RESULT_OK, null);
                }
            }

            // Without a favourite change no result is set before the default back handling runs.
            super.onBackPressed();
        }
    }
}
