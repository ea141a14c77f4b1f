/*
 * A TextView that shows the error_try_again string at 16sp, full width below the view with id msg,
 * with horizontal activity margins and a 20px top margin. The attribute constructor applies this
 * setup to the view itself, while getErrorInfo builds a separate plain TextView with the same
 * settings and adds it to the given RelativeLayout. The one-argument constructor applies none of
 * it.
 */
package me.busticket4.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.busticket4.R;

public class ErrorTryAgain extends TextView{

    private TextView infoTV1;

    public ErrorTryAgain(Context context) {
        super(context);
    }

    public ErrorTryAgain(Context context, AttributeSet attrs){
        super(context, attrs);

        RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
        // getDimension returns pixels as a float, so the cast truncates; the top margin of 20 is
        // in raw pixels.
        tv_param.setMargins((int)context.getResources().getDimension(R.dimen.activity_horizontal_margin), 20,
                            (int)context.getResources().getDimension(R.dimen.activity_horizontal_margin), 0);

        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setId(R.id.infoTV1);
        setLayoutParams(tv_param);
        setText(context.getResources().getString(R.string.error_try_again));
        setLayoutParams(tv_param);
    }


    /**
     * Each call creates and adds a new TextView, and the field keeps only the latest one. The
     * parent must be a RelativeLayout holding a view with id msg for the BELOW rule to place it.
     */
    public void getErrorInfo(Context context, RelativeLayout parent){
        infoTV1 = new TextView(context);
        RelativeLayout.LayoutParams tv_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv_param.addRule(RelativeLayout.BELOW, R.id.msg);
        tv_param.setMargins((int)context.getResources().getDimension(R.dimen.activity_horizontal_margin), 20,
                            (int)context.getResources().getDimension(R.dimen.activity_horizontal_margin), 0);

        infoTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        infoTV1.setId(R.id.infoTV1);
        infoTV1.setLayoutParams(tv_param);
        infoTV1.setText(context.getResources().getString(R.string.error_try_again));
        infoTV1.setLayoutParams(tv_param);

        parent.addView(infoTV1);
    }
}
