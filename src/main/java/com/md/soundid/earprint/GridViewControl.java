/*
 * Lets the user drag a crosshair cursor over a view split into a 4-by-6 grid and reports which
 * cell lies under the finger. onTouchEvent clamps the touch point and converts it to a column and
 * row. It calls the registered listener only when that cell differs from the last one stored.
 * setPosition stores a cell and sets m_bMustBeMoved; the next onDraw turns the cell into pixels
 * through PositionCursor. onDraw keeps the icon inside the bounds and draws crosshair lines up to
 * the icon's edges.
 */
package com.md.soundid.earprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.md.soundid.utils.MyLog;

/**
 * This class is touch screen controller for bidimensional control
 */
public class  GridViewControl extends View {

	private final String TAG = "GridViewControl";

    /**
     * Grid lines are drawn only when this is true, and nothing in this class sets it.
     */
    boolean m_bPaintGrid = false;
    int m_posX=0;
    int m_posY=0;
    /**
     * Last cell reported to the listener or set through setPosition; m_posX and m_posY hold the
     * cursor in pixels.
     */
    int m_nPosX=0;
    int m_nPosY=0;
    boolean m_bMustBeMoved = false;
    int m_nb_grid_X=4;
    int m_nb_grid_Y=6;

    Bitmap m_ico_big = null;
    Bitmap m_ico_small = null;
    /**
     * Selects the big icon while the finger is down or moving and the small one after ACTION_UP.
     */
    boolean m_bIconStateBig = false;

    OnGridViewControlPositionListener m_onGridViewControlPositionListener = null;

    public GridViewControl(Context context) {
        super(context);
        init(context);
    }
    public GridViewControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context ctx)
    {
        m_ico_big = BitmapFactory.decodeResource(getResources(), R.drawable.personal_sound_ico_big);
        m_ico_small = BitmapFactory.decodeResource(getResources(), R.drawable.personal_sound_ico_small);
    }

    public void setOnGridViewControlPositionListener(OnGridViewControlPositionListener listener)
    {
        m_onGridViewControlPositionListener = listener;
    }

    public interface OnGridViewControlPositionListener
    {
        /**
         * bStart is true only for ACTION_DOWN; posX is a column in 0..3 and posY a row in 0..5.
         */
        public void onPositionChange(boolean bStart, int posX, int posY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(m_bMustBeMoved)
        {
            PositionCursor(m_nPosX, m_nPosY);
            m_bMustBeMoved =  false;
        }

        Paint paint = new Paint();
        int width = getWidth();
        int height = getHeight();

        if(m_bPaintGrid)
        {
            paint.setStyle(Paint.Style.FILL);

            // Integer division happens before the float conversion, so a width of 410 gives 102 px
            // per column, not 102.5.
            float grid_width = width / m_nb_grid_X;
            float grid_height = height / m_nb_grid_Y;
            int i=0;
            for(i = 0; i < m_nb_grid_X; i ++)
            {
                paint.setColor(0xFFFFFFFF);
                // Vertical lines start one column in, at (i+1)*grid_width, while horizontal lines
                // start at the top edge.
                canvas.drawLine(grid_width + (i*grid_width), 0, grid_width + (i*grid_width), height, paint);
            }

            paint.setStyle(Paint.Style.STROKE);
            for(i = 0; i < m_nb_grid_Y; i ++)
            {
                paint.setColor(0xFFFFFFFF);
                canvas.drawLine(0, grid_height*i, width, grid_height*i, paint);
            }

        }

        paint.setColor(0xFF1D6EB2);
        paint.setStrokeWidth(2);

        Bitmap bmp = m_bIconStateBig ? m_ico_big : m_ico_small;

        // Clamps with the big icon's half size even when the small icon is drawn, so the icon
        // never crosses an edge when it grows on touch.
        if(m_posX < (m_ico_big.getWidth()/2))
        {
            m_posX = (m_ico_big.getWidth()/2);
        }
        else if(m_posX > (width - (m_ico_big.getWidth()/2)))
        {
            m_posX = width - (m_ico_big.getWidth() / 2);
        }

        if(m_posY < (m_ico_big.getHeight()/2))
        {
            m_posY = (m_ico_big.getHeight()/2);
        }
        else if(m_posY > (height - (m_ico_big.getHeight()/2)))
        {
            m_posY = height -(m_ico_big.getHeight()/2);
        }

        // Each line stops at the bitmap's edge, so the crosshair does not cross the icon.
        canvas.drawLine(m_posX, 0, m_posX, m_posY - (bmp.getHeight()/2), paint); // Top
        canvas.drawLine(m_posX, m_posY + (bmp.getHeight()/2), m_posX, height, paint); // Bottom
        canvas.drawLine(0, m_posY, m_posX - (bmp.getWidth()/2), m_posY, paint); // Left
        canvas.drawLine(m_posX + (bmp.getWidth()/2), m_posY, width, m_posY, paint); // Right

        canvas.drawBitmap(bmp, m_posX - (bmp.getWidth()/2), m_posY - (bmp.getHeight()/2), null);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){

        boolean bStart = false;

        int action = ev.getAction();
        int width = getWidth();
        int height = getHeight();

        int offsetX = 0;
        int offsetY = 0;

        // Both offsets are zero, so the point is clamped to 0..width-1 and 0..height-1.
        m_posX = (int)ev.getX() + offsetX;
        if(m_posX>= width){
            m_posX = width - 1  + offsetX;
        }
        else if(m_posX < 0){
            m_posX=0;
        }
        m_posY = (int)ev.getY() + offsetY;
        if(m_posY>= height){
            m_posY = height - 1  + offsetY;
        }
        else if(m_posY < 0){
            m_posY=0;
        }

        float grid_width = width / m_nb_grid_X;
        float grid_height = height / m_nb_grid_Y;

        // Example: width 410 gives 102 px columns, so x=250 maps to column 2, while x=409 gives 4
        // and is pulled back to 3 below.
        int posX = (int)(m_posX/grid_width);
        int posY = (int)(m_posY/grid_height);

        if(posX < 0)
            posX = 0;
        else if(posX >= m_nb_grid_X)
            posX = m_nb_grid_X - 1;

        if(posY < 0)
            posY = 0;
        else if(posY >= m_nb_grid_Y)
            posY = m_nb_grid_Y - 1;

        if(posX < 0 || posX >= m_nb_grid_X)
        {
            MyLog.e(TAG, "PosX out of range! : " + posX);
        }
        if(posY < 0 || posY >= m_nb_grid_Y)
        {
            MyLog.e(TAG, "PosY out of range! : " + posY);
        }

        switch(action){
            case MotionEvent.ACTION_DOWN:
                MyLog.d(TAG, "START");
                bStart = true;

                m_bIconStateBig = true;
                break;

            case MotionEvent.ACTION_MOVE:
                m_bIconStateBig = true;
                break;
            case MotionEvent.ACTION_UP:
                MyLog.d(TAG, "APPLIED");
                m_bIconStateBig = false;
                break;
        }

        // The listener fires only on a cell change, so an ACTION_DOWN inside the stored cell
        // reports nothing; the stored cell is updated after the callback.
        if(m_onGridViewControlPositionListener != null && (m_nPosX != posX || m_nPosY != posY))
        {
            m_onGridViewControlPositionListener.onPositionChange(bStart, posX, posY);
            m_nPosX = posX;
            m_nPosY = posY;
        }

        // Redraws on every event so the cursor and icon size follow the finger even when the cell
        // stays the same.
        this.invalidate();
        return true;
    }

    public void setPosition(int posX, int posY)
    {
        // Values past the grid's upper bounds are logged and ignored, and the cursor stays where
        // it was.
        if(posX >= m_nb_grid_X)
        {
            MyLog.e(TAG, "X parameter must be in grid range!");
        }
        else if(posY >= m_nb_grid_Y)
        {
            MyLog.e(TAG, "Y parameter must be in grid range!");
        }
        else
        {
            m_nPosX = posX;
            m_nPosY = posY;

            // The pixel position is computed in onDraw because width and height can still be zero
            // before layout.
            m_bMustBeMoved = true;
            invalidate();
        }
    }

    void PositionCursor(int posX, int posY)
    {
        int width = getWidth();
        int height = getHeight();
        float grid_width = width / m_nb_grid_X;
        float grid_height = height / m_nb_grid_Y;
        
        // Centers the cursor in the cell: column 2 with 100 px columns gives x=250.
        m_posX = (int)((posX+0.5f)*grid_width);
        m_posY = (int)((posY+0.5f)*grid_height);

        m_nPosX = posX;
        m_nPosY = posY;
        
    }

}
