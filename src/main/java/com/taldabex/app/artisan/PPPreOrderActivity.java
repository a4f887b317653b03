/*
 * Runs a two-page booking screen: page 0 books for the signed-in user and page 1 books for another
 * person, whose name and phone are typed in or picked from the contacts app. Each page gathers a
 * date and hour from a date picker, a place, and a service type from four category buttons, and
 * keeps them in matching "self" and "other" fields. The place comes from the address search
 * screen, the saved-address screen or the application's location callback. onAfterViews must run
 * first, because initSelfView and initOtherView fill the view fields that every later handler
 * uses. onClickSelectNail checks the current page and sends its values in a Bundle to the nail
 * selection screen, while onActivityResult writes returned addresses or contact details into the
 * page on show.
 */
package com.taldabex.app.artisan;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.PoiInfo;
import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.PPDatePicker;
import com.taldabex.app.artisan.ui.PPEditText;
import com.taldabex.app.artisan.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_activity_preorder)
public class PPPreOrderActivity extends PPBaseActivity
{
    @ViewById(R.id.button_call_self)
    TextView    mSelfTextView;

    @ViewById(R.id.button_call_other)
    TextView    mOtherTextView;

    @ViewById(R.id.imageview_singleline)
    ImageView   mSingleLineImageView;

    @ViewById(R.id.pager)
    ViewPager   mViewPager;

    /**
     * Half the screen width, set in onAfterViews; it sizes the indicator line and, through
     * PageChangeListener, sets how far that line slides per page.
     */
    private int mButtonWidth = 0;

    /**
     * Stays 0 in this class, so it adds nothing to the slide distance in PageChangeListener.
     */
    private int mPageOffset = 0;

    /**
     * Page the indicator line currently sits under; onPageSelected uses it as the start of the
     * slide before overwriting it.
     */
    private int mIndex = 0;

    private List<View> mViews = null;

    private View mSelfView = null;

    private View mOtherView = null;

    private EditText mEditTime = null;

    private TextView mEditLocation = null;

    private PPEditText mEditAddress = null;

    private TextView mSelfTitle = null;

    private View mSelfCatogary = null;

    private Button mSelfOKButton = null;

    private EditText mEditName = null;

    private EditText mEditPhone = null;

    private EditText mEditAppointmentTime = null;

    private TextView mEditOtherLocation = null;

    private PPEditText mEditOtherAddress = null;

    private TextView mOtherTitle = null;

    private View mOtherCatogary = null;

    private Button mOtherOKButton = null;

    /**
     * Set together with mSelfTime by the date picker callback, so a non-null date also means a
     * real hour has replaced the -1 start value.
     */
    private String mSelfDate = null;

    private int mSelfTime = -1;

    /**
     * -1.0 in either latitude field means no place has been chosen yet; onClickSelectNail tests
     * for exactly this value before allowing a booking.
     */
    private double mSelfCurrentSelectedlatitude = -1.0;

    private double mSelfCurrentSelectedlongitude = -1.0;

    private String mOtherName = null;

    private String mOtherPhone = null;

    private String mOtherDate = null;

    private int mOtherTime = -1;

    private double mOtherCurrentSelectedlatitude = -1.0;

    private double mOtherCurrentSelectedlongitude = -1.0;

    /**
     * The category button shown as selected on the self page; the style listener compares clicks
     * against it to deselect the old choice.
     */
    private Button mCurrentSelfStyleButton = null;

    private Button mCurrentOtherStyleButton = null;

    private String mFrom = null;

    /**
     * Service type code sent as "type"; it starts at "1" to match the nail button that
     * onAfterViews preselects.
     */
    private String mSelfType = "1";

    private String mOtherType = "1";

    /**
     * Lays out the indicator, builds both pages and wires every listener. mButtonWidth must be set
     * before the PageChangeListener is created, because that listener reads it once in its field
     * initializer.
     */
    @AfterViews
    void onAfterViews()
    {
        // Makes the indicator line exactly one title wide, e.g. a 1080 px screen gives a 540 px
        // line under one of the two titles.
        ViewGroup.LayoutParams lp = mSingleLineImageView.getLayoutParams();
        mButtonWidth = Util.getScreenWidth(this) / 2;
        lp.width = mButtonWidth;
        mSingleLineImageView.setLayoutParams(lp);

        mViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        // Both pages are inflated without a parent; ViewPagerAdapter attaches them to the pager
        // only when it asks for them.
        mSelfView = inflater.inflate(R.layout.layout_view_order_self, null);
        mOtherView = inflater.inflate(R.layout.layout_view_order_other, null);
        mViews.add(mSelfView);
        mViews.add(mOtherView);

        mViewPager.setAdapter(new ViewPagerAdapter(mViews));
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(new PageChangeListener());
        mSelfTextView.setOnClickListener(new TitleClickListener(0));
        mOtherTextView.setOnClickListener(new TitleClickListener(1));

        // Both init methods must run before the lines below, which use mSelfTitle, mSelfCatogary
        // and the OK buttons they look up.
        initSelfView();
        initOtherView();

        mSelfTitle.setVisibility(View.VISIBLE);
        mSelfCatogary.setVisibility(View.VISIBLE);

        mOtherTitle.setVisibility(View.VISIBLE);
        mOtherCatogary.setVisibility(View.VISIBLE);

        mSelfOKButton.setText("预约一下");
        mOtherOKButton.setText("预约一下");

        // Both category containers use the same button ids, so each lookup is scoped to its own
        // container to get that page's button.
        View button = mSelfCatogary.findViewById(R.id.button_nail);
        button.setOnClickListener(onClickSelfStyleListener);
        mCurrentSelfStyleButton = (Button) button;
        mCurrentSelfStyleButton.setSelected(true);

        button = mSelfCatogary.findViewById(R.id.button_foot);
        button.setOnClickListener(onClickSelfStyleListener);

        button = mSelfCatogary.findViewById(R.id.button_eye);
        button.setOnClickListener(onClickSelfStyleListener);

        button = mSelfCatogary.findViewById(R.id.button_nursing);
        button.setOnClickListener(onClickSelfStyleListener);

        button = mOtherCatogary.findViewById(R.id.button_nail);
        button.setOnClickListener(onClickOtherStyleListener);
        mCurrentOtherStyleButton = (Button) button;
        mCurrentOtherStyleButton.setSelected(true);

        button = mOtherCatogary.findViewById(R.id.button_foot);
        button.setOnClickListener(onClickOtherStyleListener);

        button = mOtherCatogary.findViewById(R.id.button_eye);
        button.setOnClickListener(onClickOtherStyleListener);

        button = mOtherCatogary.findViewById(R.id.button_nursing);
        button.setOnClickListener(onClickOtherStyleListener);

        ((NailApplication) getApplication())
                .setOnRequestLocationListener(new NailApplication.OnRequestLocationListener()
                {
                    // A place from the application's location request fills both pages at once,
                    // replacing any place chosen earlier on either page.
                    @Override
                    public void onGetPoi(PoiInfo poiInfo)
                    {
                        mEditLocation.setText(poiInfo.name);
                        mEditAddress.setText(poiInfo.address);
                        mSelfCurrentSelectedlatitude = poiInfo.location.latitude;
                        mSelfCurrentSelectedlongitude = poiInfo.location.longitude;

                        mEditOtherLocation.setText(poiInfo.name);
                        mEditOtherAddress.setText(poiInfo.address);
                        mOtherCurrentSelectedlatitude = poiInfo.location.latitude;
                        mOtherCurrentSelectedlongitude = poiInfo.location.longitude;
                    }

                    @Override
                    public void onFinish(BDLocation location)
                    {
                    }
                });
    }

    /**
     * Removes the listener registered in onAfterViews, so the application no longer keeps a
     * callback that writes into this activity's views.
     */
    @Override
    protected void onDestroy()
    {
        ((NailApplication) getApplication()).setOnRequestLocationListener(null);
        super.onDestroy();
    }

    /**
     * Shared by both OK buttons. It sends a signed-out user to sign-in. Otherwise it checks the
     * fields of the page on show and stops at the first missing one with a dialog. When all are
     * present, it passes them on with book_type "1" for self or "2" for another person.
     */
    private void onClickSelectNail()
    {
        if (Common.gUser == null)
        {
            showIntent(PPSigninActivity.class);
        } else
        {
            if (mViewPager.getCurrentItem() == 0)
            {
                // The date is checked before the place, so a user missing both is told about the
                // date first.
                if (mSelfDate == null)
                {
                    Util.displayDialog(null, getResources().getString(R.string.appointment_date), this);
                } else if (mSelfCurrentSelectedlatitude == -1.0)
                {
                    Util.displayDialog(null, getResources().getString(R.string.appointment_address), this);
                } else
                {
                    Bundle bundle = new Bundle();
                    // A self booking takes name and phone from the signed-in user rather than from
                    // any input field.
                    bundle.putString("ordername", Common.gUser.nickname);
                    bundle.putString("orderphone", Common.gUser.mobile);
                    bundle.putString("book_type", "1");
                    bundle.putString("date", mSelfDate);
                    // Time is sent as a string, e.g. hour 14 becomes "14"; the date check above
                    // means the -1 start value cannot get here.
                    bundle.putString("time", mSelfTime + "");
                    bundle.putDouble("latitude", mSelfCurrentSelectedlatitude);
                    bundle.putDouble("longitude", mSelfCurrentSelectedlongitude);
                    bundle.putString("location", mEditLocation.getText().toString());
                    bundle.putString("address", mEditAddress.getText().toString());
                    bundle.putString("type", mSelfType);
                    bundle.putString("from", "PPPreOrderActivity");
                    showIntent(PPSelectNailActivity_.class, bundle);
                }
            } else
            {
                // The name is optional and only normalised; the phone, date and place are the
                // required fields on this page.
                mOtherName = mEditName.getText().toString();
                mOtherPhone = mEditPhone.getText().toString();

                if (TextUtils.isEmpty(mOtherName))
                {
                    mOtherName = "";
                }

                if (!Util.isPhoneNumberValid(mOtherPhone))
                {
                    Util.displayDialog(null, getResources().getString(R.string.appointment_other_mobile), this);
                } else if (mOtherDate == null)
                {
                    Util.displayDialog(null, "请选择预订日期", this);
                } else if (mOtherCurrentSelectedlatitude == -1.0)
                {
                    Util.displayDialog(null, "请选择预订地址", this);
                } else
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("ordername", mOtherName);
                    bundle.putString("orderphone", mOtherPhone);
                    bundle.putString("book_type", "2");
                    bundle.putString("date", mOtherDate);
                    bundle.putString("time", mOtherTime + "");
                    bundle.putDouble("latitude", mOtherCurrentSelectedlatitude);
                    bundle.putDouble("longitude", mOtherCurrentSelectedlongitude);
                    bundle.putString("location", mEditOtherLocation.getText().toString());
                    bundle.putString("address", mEditOtherAddress.getText().toString());
                    bundle.putString("type", mOtherType);
                    bundle.putString("from", "PPPreOrderActivity");
                    showIntent(PPSelectNailActivity_.class, bundle);
                }
            }
        }
    }

    /**
     * Looks up the self page's views and wires them; it must run before any field or button of
     * that page is used.
     */
    private void initSelfView()
    {
        mEditTime = (EditText) mSelfView.findViewById(R.id.edit_select_time);
        mEditLocation = (TextView) mSelfView.findViewById(R.id.edit_location);
        mEditAddress = (PPEditText) mSelfView.findViewById(R.id.edit_address);
        mSelfTitle = (TextView) mSelfView.findViewById(R.id.title);
        mSelfCatogary = mSelfView.findViewById(R.id.catogray_container);

        Util.setEditTextLeftCompound(mEditTime, this, R.drawable.appointment_time, Common.EDIT_TEXT_LEFT_ICON_SIZE);
        Util.setEditTextLeftCompound(mEditLocation, this, R.drawable.appointment_position,
                Common.EDIT_TEXT_LEFT_ICON_SIZE);
        Util.setEditTextLeftCompound(mEditAddress, this, R.drawable.appointment_address,
                Common.EDIT_TEXT_LEFT_ICON_SIZE);

        mEditTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The soft keyboard is hidden before the picker opens so it does not cover the
                // dialog.
                Util.hideInput(getMySelf());

                PPDatePicker picker = new PPDatePicker();
                picker.displayAlert(PPPreOrderActivity.this, new PPDatePicker.OnSelectedDateListener()
                {
                    @Override
                    public void onSelected(String date, int time)
                    {
                        Util.log("Selected date:" + date + " time:" + time);
                        mSelfDate = date;
                        mSelfTime = time;
                        // Shows the pick as date plus hour, e.g. date D and time 9 display as "D
                        // 9:00"; the hour is not zero-padded.
                        mEditTime.setText(date + " " + time + ":00");
                    }
                });
            }
        });

        mEditLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The result returns to onActivityResult under REQUEST_CODE_GET_ADDRESS. The page
                // still on show when it arrives decides which fields receive it.
                showIntentForResult(PPSearchAddressActivity_.class, Common.REQUEST_CODE_GET_ADDRESS);
            }
        });

        mSelfOKButton = (Button) mSelfView.findViewById(R.id.button_select_nail);
        mSelfOKButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                onClickSelectNail();
            }
        });

        Button button = (Button) mSelfView.findViewById(R.id.button_address);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickCommonAddress();
            }
        });

        // When the address field finishes composing, it drops focus so the editing state ends.
        mEditAddress.setOnFinishComposingListener(new PPEditText.OnFinishComposingListener()
        {
            @Override
            public void finishComposing()
            {
                mEditAddress.clearFocus();
            }
        });
    }

    /**
     * Does for the other-person page what initSelfView does for the self page, and also adds name,
     * phone and contact-picker inputs.
     */
    private void initOtherView()
    {
        mEditName = (EditText) mOtherView.findViewById(R.id.edit_username);
        mEditPhone = (EditText) mOtherView.findViewById(R.id.edit_phone);
        mEditAppointmentTime = (EditText) mOtherView.findViewById(R.id.edit_select_time);
        mEditOtherLocation = (TextView) mOtherView.findViewById(R.id.edit_location);
        mEditOtherAddress = (PPEditText) mOtherView.findViewById(R.id.edit_address);
        mOtherTitle = (TextView) mOtherView.findViewById(R.id.title);
        mOtherCatogary = mOtherView.findViewById(R.id.catogray_container);

        Util.setEditTextLeftCompound(mEditName, this, R.drawable.appointment_name, Common.EDIT_TEXT_LEFT_ICON_SIZE);
        Util.setEditTextLeftCompound(mEditPhone, this, R.drawable.sigin_username, Common.EDIT_TEXT_LEFT_ICON_SIZE);
        Util.setEditTextLeftCompound(mEditAppointmentTime, this, R.drawable.appointment_time,
                Common.EDIT_TEXT_LEFT_ICON_SIZE);
        Util.setEditTextLeftCompound(mEditOtherLocation, this, R.drawable.appointment_position,
                Common.EDIT_TEXT_LEFT_ICON_SIZE);
        Util.setEditTextLeftCompound(mEditOtherAddress, this, R.drawable.appointment_address,
                Common.EDIT_TEXT_LEFT_ICON_SIZE);

        mEditAppointmentTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Util.hideInput(getMySelf());

                PPDatePicker picker = new PPDatePicker();
                picker.displayAlert(PPPreOrderActivity.this, new PPDatePicker.OnSelectedDateListener()
                {
                    @Override
                    public void onSelected(String date, int time)
                    {
                        Util.log("Selected date:" + date + " time:" + time);
                        mOtherDate = date;
                        mOtherTime = time;
                        mEditAppointmentTime.setText(date + " " + time + ":00");
                    }
                });
            }
        });

        mEditOtherLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                showIntentForResult(PPSearchAddressActivity_.class, Common.REQUEST_CODE_GET_ADDRESS);
            }
        });

        // Opens the system contact picker; the chosen contact's Uri comes back in onActivityResult
        // under REQUEST_CODE_GET_CONTRACT.
        View list = mOtherView.findViewById(R.id.mail_list);
        list.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, Common.REQUEST_CODE_GET_CONTRACT);
            }
        });

        mOtherOKButton = (Button) mOtherView.findViewById(R.id.button_select_nail);
        mOtherOKButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                onClickSelectNail();
            }
        });

        Button button = (Button) mOtherView.findViewById(R.id.button_address);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickCommonAddress();
            }
        });

        mEditOtherAddress.setOnFinishComposingListener(new PPEditText.OnFinishComposingListener()
        {
            @Override
            public void finishComposing()
            {
                mEditOtherAddress.clearFocus();
            }
        });
    }

    /**
     * Opens the saved-address list in selection mode ("justSelect"). It does nothing on a rapid
     * repeat click or when checkSignStatus returns false. Its result is handled like an address
     * search result.
     */
    private void clickCommonAddress()
    {
        if (!Util.isFastDoubleClick() && checkSignStatus())
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("justSelect", true);
            showIntentForResult(PPMyAddressesActivity_.class, Common.REQUEST_CODE_GET_MY_ADDRESS, bundle);
        }
    }

    /**
     * No adapter is supplied; this screen's content comes from the two inflated pages.
     */
    @Override
    protected PPBaseAdapter getAdapter()
    {
        return null;
    }

    /**
     * Left empty, so nothing is requested here; all data on this screen comes from user input and
     * returned results.
     */
    @Override
    protected void requestData(int requestType)
    {
    }

    /**
     * Moves the selection to the tapped self-page category and records its type code: nail "1",
     * foot "2", eye "3", nursing "5". Tapping the already selected button changes nothing, and an
     * unknown id keeps the previous code.
     */
    private View.OnClickListener onClickSelfStyleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v != mCurrentSelfStyleButton)
            {
                mCurrentSelfStyleButton.setSelected(false);
                mCurrentSelfStyleButton = (Button) v;
                mCurrentSelfStyleButton.setSelected(true);

                switch (mCurrentSelfStyleButton.getId())
                {
                    case R.id.button_nail:
                        mSelfType = "1";
                        break;

                    case R.id.button_foot:
                        mSelfType = "2";
                        break;

                    case R.id.button_eye:
                        mSelfType = "3";
                        break;
                    case R.id.button_nursing:
                        mSelfType = "5";
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Does the same as the self-page listener, but for the other-person page's category buttons
     * and mOtherType.
     */
    private View.OnClickListener onClickOtherStyleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v != mCurrentOtherStyleButton)
            {
                mCurrentOtherStyleButton.setSelected(false);
                mCurrentOtherStyleButton = (Button) v;
                mCurrentOtherStyleButton.setSelected(true);

                switch (mCurrentOtherStyleButton.getId())
                {
                    case R.id.button_nail:
                        mOtherType = "1";
                        break;

                    case R.id.button_foot:
                        mOtherType = "2";
                        break;

                    case R.id.button_eye:
                        mOtherType = "3";
                        break;
                    case R.id.button_nursing:
                        mOtherType = "5";
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Serves the fixed list of page views directly. Each page's object is the View itself, which
     * is why isViewFromObject can compare by identity.
     */
    public class ViewPagerAdapter extends PagerAdapter
    {
        private List<View> mListViews = null;

        public ViewPagerAdapter(List<View> listViews)
        {
            mListViews = listViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Detaches the page's view from the pager; the View stays in mListViews, so
            // instantiateItem can add the same instance again later.
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            container.addView(mListViews.get(position), 0);

            return mListViews.get(position);
        }

        @Override
        public int getCount()
        {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0 == arg1;
        }
    }

    /**
     * Slides the indicator line under the selected title, colours the titles, and hides the
     * keyboard on each page change.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        // Distance the indicator line moves per page
        int offset = mPageOffset * 2 + mButtonWidth;

        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // Slides from the old page's position to the new one, e.g. with offset 540, going from
            // page 0 to page 1 moves the line from x=0 to x=540. mIndex is updated only after this
            // so the start still uses the old page.
            Animation animation = new TranslateAnimation(offset * mIndex, offset * position, 0, 0);
            mIndex = position;
            // Keeps the line at its end position after the animation; without this it would jump
            // back to x=0.
            animation.setFillAfter(true);
            animation.setDuration(300);

            mSingleLineImageView.startAnimation(animation);

            // The selected title takes the theme colour and the other title takes the normal
            // button colour.
            if (position == 0)
            {
                mSelfTextView.setTextColor(getResources().getColor(R.color.theme_color));
                mOtherTextView.setTextColor(getResources().getColor(R.color.button_normal_color));
            } else
            {
                mSelfTextView.setTextColor(getResources().getColor(R.color.button_normal_color));
                mOtherTextView.setTextColor(getResources().getColor(R.color.theme_color));
            }

            Util.hideInput(getMySelf());
        }
    }

    /**
     * Switches the pager to a fixed page when a title is tapped; the resulting page change
     * triggers onPageSelected, which moves the indicator.
     */
    private class TitleClickListener implements View.OnClickListener
    {
        private int index = 0;

        public TitleClickListener(int index)
        {
            this.index = index;
        }

        @Override
        public void onClick(View v)
        {
            mViewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Search and saved-address results share one path; the page on show gets the coordinates,
        // with -1.0 when an extra is absent, along with the place name and address text.
        if (requestCode == Common.REQUEST_CODE_GET_ADDRESS
                || requestCode == Common.REQUEST_CODE_GET_MY_ADDRESS)
        {
            // A cancelled pick leaves the page's current place and coordinates unchanged.
            if (resultCode == RESULT_OK)
            {
                String addressItemString = data.getStringExtra("address");
                String location = data.getStringExtra("location");

                if (mViewPager.getCurrentItem() == 0)
                {
                    mSelfCurrentSelectedlatitude = data.getDoubleExtra("latitude", -1.0);
                    mSelfCurrentSelectedlongitude = data.getDoubleExtra("longitude", -1.0);

                    mEditLocation.setText(location);
                    mEditAddress.setText(addressItemString);
                } else
                {
                    mOtherCurrentSelectedlatitude = data.getDoubleExtra("latitude", -1.0);
                    mOtherCurrentSelectedlongitude = data.getDoubleExtra("longitude", -1.0);

                    mEditOtherLocation.setText(location);
                    mEditOtherAddress.setText(addressItemString);
                }
            }
        } else if (requestCode == Common.REQUEST_CODE_GET_CONTRACT)
        {
            // Any failure while reading the picked contact is reduced to a short toast, leaving
            // the name and phone fields as they were.
            try
            {
                // A cancelled contact pick can return null data, and this check skips processing
                // in that case.
                if (data != null)
                {
                    Util.log("" + data);

                    Uri contactData = data.getData();
                    if (contactData != null)
                    {
                        String contactID;
                        Cursor c =
                                getContentResolver().query(contactData, null, null, null, null);
                        if (c != null && c.moveToFirst())
                        {
                            // The contact row gives the id needed for the phone lookup below and
                            // the display name, which goes straight into the name field.
                            contactID = c.getString(c.getColumnIndex(android.provider.BaseColumns._ID));
                            String name =
                                    c.getString(c.getColumnIndexOrThrow(android.provider.ContactsContract.Contacts.DISPLAY_NAME));
                            mEditName.setText(name);

                            String hasPhone =
                                    c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            // Only the value "1" (ignoring case) counts as having a phone number;
                            // any other value skips the phone query.
                            if (hasPhone != null && !TextUtils.isEmpty(hasPhone))
                            {
                                String hasPhoneNumber = "false";
                                if (hasPhone.equalsIgnoreCase("1"))
                                {
                                    hasPhoneNumber = "true";
                                }

                                if (Boolean.parseBoolean(hasPhoneNumber))
                                {
                                    // Asks the phone data table for rows whose CONTACT_ID matches
                                    // the picked contact; only the first number found is used.
                                    Cursor phones =
                                            getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                                    new String[] { contactID }, null);
                                    if (phones != null)
                                    {
                                        if (phones.moveToFirst())
                                        {
                                            String phoneNumber =
                                                    phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            mEditPhone.setText(phoneNumber);
                                        }
                                        // The phone cursor is closed whether or not a row was
                                        // found.
                                        phones.close();
                                    }

                                }
                            }
                        }
                        // The contact cursor is closed after both lookups, including when
                        // moveToFirst found no row.
                        if (c != null)
                            c.close();
                    }
                }
            } catch (Exception e)
            {
                Util.displayToastShort(this, "读取联系人失败");
            }
        }
    }
}
