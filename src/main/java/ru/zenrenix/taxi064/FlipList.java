/*
 * Lays out buttons as a grid split into pages that the user flips with horizontal swipes, and
 * shows a page counter under them. The constructor puts a vertical container into the given table
 * row and sends the row's touches to one gesture detector. Every added button also forwards its
 * touches there, so a swipe that starts on a button still flips the page. Each fill must run
 * startAdding, then addButton for every button, then finishAdding, which pads the last page and
 * adds the counter. startAdding replaces the flipper but keeps the index of the page shown before,
 * so finishAdding can return to it.
 */
package ru.zenrenix.taxi064;

import android.content.Context;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

//Класс для списка с пейджингом страниц вправо-влево
public class FlipList
{
	private Context m_context;
	
	private LinearLayout m_list;
	private ViewFlipper viewFlipper;
	private LinearLayout m_currenPage;
	private TableRow m_currentRow;	
	/**
	 * Number of buttons added since startAdding, invisible padding buttons included; it decides
	 * where new pages and rows begin.
	 */
	private int m_btnCount;
	private int m_colCount;
	private int m_rowCount;
	/**
	 * Index of the page that was displayed when startAdding last ran on an existing flipper;
	 * finishAdding moves the new flipper up to it.
	 */
	private int lastPage;
	private TextView pageCounter;
	
	private GestureDetector m_gestureDetector;
		
	//Конструктор
	//table - ссылка на строку таблицы, в которую весь список упакован
	//useListView - не используется
	//rowCount - количество строк списка
	//colCount - количество столбцов списка 
	public FlipList(Context context, TableRow table, boolean useListView, int rowCount, int colCount)
	{
		lastPage = 0;
		m_currenPage = null;
		m_currentRow = null;
		m_btnCount = 0;
		
		m_context = context;
		m_colCount = colCount;
		m_rowCount = rowCount;		
		
		table.removeAllViews();
		m_list = new LinearLayout(context);
		m_list.setOrientation(LinearLayout.VERTICAL);
		table.addView(m_list, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
				
		m_gestureDetector = new GestureDetector(new FlipGestureDetector());
		
		table.setOnTouchListener(new View.OnTouchListener() 
		{
            public boolean onTouch(View v, MotionEvent event)
            {
					return m_gestureDetector.onTouchEvent(event);
            }
        }); 
	}
	
	//Показать следующую страницу
	private void showNext()
	{
		// Does nothing on the last page; there is no wrap-around to the first.
		if(viewFlipper.getDisplayedChild() + 1 < viewFlipper.getChildCount())
        {
			viewFlipper.setInAnimation(m_context, R.anim.slide_in_right);
			viewFlipper.setOutAnimation(m_context, R.anim.slide_out_left);		
			viewFlipper.showNext();
			updatePageCounter();
        }
	}

	//Показать предыдущую страницу
	private void showPrev()
	{
		// Does nothing on the first page.
		if(viewFlipper.getDisplayedChild() - 1 >= 0)
        {
			viewFlipper.setInAnimation(m_context, R.anim.slide_in_left);
			viewFlipper.setOutAnimation(m_context, R.anim.slide_out_right);
			viewFlipper.showPrevious();
			updatePageCounter();
        }
	}
	
	class FlipGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Pixel limits: a fling that drifts more than 250 vertically is ignored; otherwise it must
		 * travel over 120 horizontally at over 200 per second. Example: a start at x=400 and an
		 * end at x=250 with velocity -900 give 150 > 120, a leftward fling, so the next page is
		 * shown.
		 */
		private static final int SWIPE_MAX_OFF_PATH = 250; 
	    private static final int SWIPE_MIN_DISTANCE = 120; 
	    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	    {
	    	if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	            return false;
	        else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	        	FlipList.this.showNext();
	        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	            FlipList.this.showPrev();
	        
	        return false;
	    }

	    @Override
	    public boolean onDown(MotionEvent e)
	    {
	    	// Accepting the press makes the detector's onTouchEvent return true for ACTION_DOWN,
	    	// so the table row's listener keeps receiving the move and up events that onFling
	    	// needs.
	    	return true;
	    }
	}
	
	/**
	 * Each page is a vertical layout that fills the flipper; addRow stacks rows into the newest
	 * one.
	 */
	private void addPage()
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		m_currenPage = new LinearLayout(m_context);
		m_currenPage.setOrientation(LinearLayout.VERTICAL);
		viewFlipper.addView(m_currenPage, lp);
	}
	
	private void addRow()
	{
		if(m_currenPage != null)
		{
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
			// Weight 1 on every row shares the page height equally, so a page with fewer rows
			// would stretch them; the empty rows that finishAdding adds keep the last page's rows
			// the same height as those on full pages.
			lp.weight = 1;
			// 3 dp converted to pixels for the current screen density.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, m_context.getResources().getDisplayMetrics());
			lp.topMargin = margin;
			lp.bottomMargin = margin;
			m_currentRow = new TableRow(m_context);
			m_currenPage.addView(m_currentRow, lp);
		}
	}
	
	//Добавить кнопку
	public void addButton(ParkButton btn)
	{
		// A page holds rowCount*colCount buttons. Example with 2 rows of 3: buttons 0 and 6 open a
		// new page, and buttons 0, 3, 6 and 9 open a new row; a page break is also a row break, so
		// each page starts with a fresh row.
		if(m_btnCount == 0 || m_btnCount % (m_rowCount * m_colCount) == 0)
			addPage();
		
		if(m_btnCount == 0 || m_btnCount % m_colCount == 0)
			addRow();
		
		btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event to the button, so taps and long presses still
                // work while the detector watches for swipes.
                m_gestureDetector.onTouchEvent(event);
				return false;
            }
        });
		
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
        lp.weight = 1;
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, m_context.getResources().getDisplayMetrics());
		lp.leftMargin = margin;
		lp.rightMargin = margin;
        // Needs a current row, which exists once startAdding has created the flipper and the
        // checks above have added a page and a row.
        m_currentRow.addView(btn, lp);

		m_btnCount++;
	}
	
	//Закончить добавление кнопок
	public void finishAdding()
	{
		// ost is the number of buttons on a partly filled last page. Example with 3 rows of 4 and
		// 14 buttons: ost = 2 and needRows starts at 3 - 0 = 3. The open row lowers it to 2 and
		// receives 2 invisible buttons, then 2 empty rows follow, so the last page has 3 rows like
		// the full ones.
		int ost = m_btnCount % (m_rowCount * m_colCount); 
		if(ost != 0)
		{
			int needRows = m_rowCount - ost / m_colCount; 
			
			if(ost % m_colCount != 0)
			{
				needRows--;
				int needBtns = m_colCount - ost % m_colCount;
				
				for(int i = 0; i < needBtns; i++)
				{
					ParkButton b = new ParkButton(m_context);
					// INVISIBLE rather than GONE, so each filler still takes its share of the row
					// width.
					b.setVisibility(View.INVISIBLE);
					// addButton also increments m_btnCount for these fillers.
					addButton(b);
				}
			}
			
			for(int i = 0; i < needRows; i++)
				addRow();
		}
		
		// Moves forward from the first page until it reaches lastPage or the final page, whichever
		// comes first; if there are now fewer pages than before, it stops on the last one.
		while(viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1)
		{
			if(lastPage != viewFlipper.getDisplayedChild())
				viewFlipper.showNext();
			else
				break;
		}
				
		pageCounter = new TextView(m_context);
		// The counter sits below the flipper row, in the container that startAdding cleared.
		m_list.addView(pageCounter, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		pageCounter.setGravity(Gravity.RIGHT);
		pageCounter.setPadding(pageCounter.getPaddingLeft(), pageCounter.getPaddingTop(), 5, pageCounter.getPaddingBottom());
		
		updatePageCounter();
	}
	
	//Обновить содержимое счетчика страниц
	private void updatePageCounter()
	{
		// Does nothing until finishAdding has created the counter; the text shows the 1-based page
		// index over the page count, for example 2/5.
		if(pageCounter != null)
			pageCounter.setText("\u0441\u0442\u0440." + String.valueOf(viewFlipper.getDisplayedChild() + 1) + "/" + String.valueOf(viewFlipper.getChildCount()));
	}
	
	//Начать добавление кнопок
	public void startAdding()
	{
		// On the first fill there is no flipper yet, so lastPage stays 0.
		if(viewFlipper != null)
			lastPage = viewFlipper.getDisplayedChild();
		
		TableRow listRow = new TableRow(m_context);			
		TableRow.LayoutParams tlp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
		// The same params, with weight 10, place the flipper in its row and that row in the
		// container; the counter added later has no weight, so the flipper row takes all the
		// remaining height.
		tlp.weight = 10;		
		viewFlipper = new ViewFlipper(m_context);
		listRow.addView(viewFlipper, tlp);
		
		// Removes the old flipper row and the page counter; finishAdding adds a new counter.
		m_list.removeAllViews();
		m_list.addView(listRow, tlp);
		
		m_currenPage = null;
		m_currentRow = null;
		m_btnCount = 0;
	}
}
