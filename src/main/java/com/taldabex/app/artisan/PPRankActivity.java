/*
 * Builds a fixed table of score ranges and their star levels. Once the layout's views are bound,
 * afterViews calls createStarView for twenty-five hard-coded ranges in ascending order and appends
 * each row to mContainer, so rows appear top to bottom in that order. createStarView inflates a
 * row layout, shades alternate rows, writes a score label and passes the range's upper bound to
 * the star widget. The base class's adapter and paged-request hooks return null or do nothing,
 * since no data is fetched.
 */
package com.taldabex.app.artisan;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldabex.app.artisan.adapter.PPBaseAdapter;
import com.taldabex.app.artisan.ui.PPStarView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 等级专区
 */
@EActivity(R.layout.layout_activity_rank)
public class PPRankActivity extends PPBaseActivity {

    @ViewById(R.id.container)
    LinearLayout mContainer = null;   // 用户等级view的容器

    /**
     * 创建排名view
     * @param scoreFrom 起始分值
     * @param scoreEnd 结束分值
     * @param index 等级
     * @return view
     */
    private View createStarView(int scoreFrom, int scoreEnd, int index){
        // Inflated with a null parent, so the row's root layout params are not resolved against a
        // parent here; the caller attaches it with addView.
        View view = getLayoutInflater().inflate(R.layout.layout_rank_view, null);
        
        // index is the 1-based rank from afterViews, so (index + 1) is even for odd ranks: rank 1
        // gives 2 % 2 == 0 and is shaded, rank 2 gives 3 and keeps the default background.
        if((index + 1)%2 == 0) {
            view.setBackgroundColor(getResources().getColor(R.color.rank_row_bg_color));
        }
        TextView scoreView = (TextView)view.findViewById(R.id.score);
        PPStarView starView = (PPStarView)view.findViewById(R.id.starview);
        // A start of 0 marks the first range; its label is fixed to "1分" instead of a from-to
        // pair, while the stars still use scoreEnd.
        if(scoreFrom == 0){
            scoreView.setText("1分");
            starView.setScore(scoreEnd);
        }else {
            // Any range ending at 7196 or higher gets an empty label and a score of 0 for the star
            // view instead of its range.
            if (scoreEnd >= 7196){
                scoreView.setText("");
                starView.setScore(0);
            } else {
                // For example (2, 3) gives the label "2分-3分" and passes 3 to setScore.
                scoreView.setText(String.format("%d分-%d分", scoreFrom, scoreEnd));
                starView.setScore(scoreEnd);
            }
        }
        
        return view;
    }

    @AfterViews
    void afterViews(){
        // rank starts at 1 and is post-incremented on each call, so the rows get ranks 1 through
        // 25 in the order they are added.
        int rank = 1;
        View view;

        // The ranges are contiguous and do not overlap: each start is the previous end plus one,
        // e.g. 4-8 is followed by 9-14.
        view = this.createStarView(0, 1, rank++);
        mContainer.addView(view);
        view = this.createStarView(2, 3, rank++);
        mContainer.addView(view);
        view = this.createStarView(4, 8, rank++);
        mContainer.addView(view);
        view = this.createStarView(9, 14, rank++);
        mContainer.addView(view);
        view = this.createStarView(15, 30, rank++);
        mContainer.addView(view);
        view = this.createStarView(31, 57, rank++);
        mContainer.addView(view);
        view = this.createStarView(58, 93, rank++);
        mContainer.addView(view);
        view = this.createStarView(94, 146, rank++);
        mContainer.addView(view);
        view = this.createStarView(147, 210, rank++);
        mContainer.addView(view);
        view = this.createStarView(211, 285, rank++);
        mContainer.addView(view);
        view = this.createStarView(286, 384, rank++);
        mContainer.addView(view);
        view = this.createStarView(385, 507, rank++);
        mContainer.addView(view);
        view = this.createStarView(508, 655, rank++);
        mContainer.addView(view);
        view = this.createStarView(656, 828, rank++);
        mContainer.addView(view);
        view = this.createStarView(829, 1025, rank++);
        mContainer.addView(view);
        view = this.createStarView(1026, 1306, rank++);
        mContainer.addView(view);
        view = this.createStarView(1307, 1643, rank++);
        mContainer.addView(view);
        view = this.createStarView(1644, 2036, rank++);
        mContainer.addView(view);
        view = this.createStarView(2037, 2485, rank++);
        mContainer.addView(view);
        view = this.createStarView(2486, 2990, rank++);
        mContainer.addView(view);
        view = this.createStarView(2991, 3607, rank++);
        mContainer.addView(view);
        view = this.createStarView(3608, 4336, rank++);
        mContainer.addView(view);
        view = this.createStarView(4337, 5177, rank++);
        mContainer.addView(view);
        view = this.createStarView(5178, 6130, rank++);
        mContainer.addView(view);
        view = this.createStarView(6131, 7195, rank++);
        mContainer.addView(view);
    }

    @Override
    protected PPBaseAdapter getAdapter() {
        // There is no list adapter; the screen consists only of the rows added in afterViews.
        return null;
    }

    @Override
    protected void requestData(int pageIndex) {

    }
}
