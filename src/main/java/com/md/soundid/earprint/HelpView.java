/*
 * Shows help text with a back button that asks MainActivity to hide help. The second init overload
 * joins title and body strings into one spannable text. It turns web addresses, emails and phone
 * numbers into links, then bolds and colors each title using running character offsets. The first
 * title is also centered and enlarged. The TabulationViewInterface lifecycle methods do nothing
 * here.
 */
package com.md.soundid.earprint;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.md.soundid.utils.MyLog;

/**
 * View for displaying help messages
 */
public class HelpView extends LinearLayout implements TabulationViewInterface {
    private final String TAG = "HelpDlg";

    TextView m_textview_info;

    public HelpView(Context context) {
        super(context);
        init(context);
    }

    public HelpView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    protected void init(Context context){

        MyLog.d(TAG, "onCreate");
        LayoutInflater.from(context).inflate(R.layout.help_screen, this, true);

        m_textview_info = (TextView) findViewById(R.id.textview_info);

        // Prepare back button
        final Button btn_back = (Button) findViewById(R.id.ImageButton_back);
        btn_back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MainActivity main = MainActivity.getMainInstance();
                main.HideHelp();
            }
        });
    }

    // Title & content arrays must have same number of items
    public void init(int []resTitleID, int []resInfoID, int numberOfTitles)
    {
        MyLog.d(TAG, "init()");

        // Both id arrays must hold at least numberOfTitles entries, and numberOfTitles must be at
        // least 1 because Title[0] sets the heading spans.
        String []Title = new String[numberOfTitles];
        String []Info =new String[numberOfTitles];
        String  InfoAll = "";

        // Build text and compute chars offset of Titles
        for(int i=0; i< numberOfTitles; i++){
            Title[i] = getResources().getString(resTitleID[i]);
            Info[i] = getResources().getString(resInfoID[i]);
            InfoAll += Title[i] + Info[i];

        }
        // The SPANNABLE buffer type makes the cast of getText to Spannable below valid.
        m_textview_info.setText(InfoAll, TextView.BufferType.SPANNABLE);

        // Additional styling
        Linkify.addLinks(m_textview_info, Linkify.ALL);
        Spannable span = (Spannable)m_textview_info.getText();

        // Holds the start of title i, which is the summed length of all earlier titles and bodies;
        // for example, a 4-char title with a 20-char body puts the second title at offset 24.
        int position = 0;
        for(int i=0; i< numberOfTitles; i++){

            // set title bold
            span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), position, position+Title[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.rgb(30, 90, 160)), position, position+Title[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            position += Title[i].length();
            position += Info[i].length();
        }

        // Title center aligned
        span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, Title[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Title bigger font
        span.setSpan(new RelativeSizeSpan(1.3f), 0, Title[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void close(){
    }
    public void setNewMode(int curMode){
    }
    public void start(){
    }
    public void stop(){
    }
}
