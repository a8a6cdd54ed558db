/*
 * Builds one string from two kinds of pieces and records the character range of each second-type
 * piece. getResultSpannable gives the whole text a base appearance and each recorded range a
 * second appearance. The style pair is chosen from four by Preferences' small and day theme flags,
 * and per-range colors are applied only in the small day theme. The builder is never reset, so
 * every add call accumulates into later results.
 */
package ru.zenrenix.taxi064;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;

public class TwoTypesText {

	public void addFirstType(String str){
		sb.append(str);
	}
	
	public void addSecondType(String str){
		Selection sel = new Selection();
		// Ranges are offsets into sb with an exclusive end. After "Sum: " (5 chars), adding "120"
		// records begin 5 and end 8.
		sel.begin = sb.length();
		sb.append(str);
		sel.end = sb.length();		
		
		sels.add(sel);
	}

	public void addSecondType(String str, int color){
		Selection sel = new Selection();
		sel.begin = sb.length();
		sb.append(str);
		sel.end = sb.length();
		// A color of 0 means no color span is added.
		sel.color = color;
		
		sels.add(sel);
	}

	public Spannable getResultSpannable(Context context){		
		Spannable sp = new SpannableString(sb.toString());
		
		if (Preferences.isSmallTheme()){
            if (Preferences.isDayTheme()){
                sp.setSpan(new TextAppearanceSpan(Core.getMainContext(), R.style.secSmallTextApp_day_small), 0, sp.length(), 
                                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                for (int i=0; i<sels.size(); i++){ 
                    // This range span is set after the whole-text span, so within the range it
                    // takes precedence over the base appearance.
                    sp.setSpan(new TextAppearanceSpan(Core.getMainContext(), R.style.secLargeTextApp_day_small), sels.get(i).begin, sels.get(i).end, 
                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Only this branch applies colors; the other three themes ignore
                    // Selection.color.
                    if (sels.get(i).color != 0){
                        sp.setSpan(new ForegroundColorSpan(sels.get(i).color), 
                                sels.get(i).begin, sels.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }                
            } else{
                sp.setSpan(new TextAppearanceSpan(Core.getMainContext(), R.style.secSmallTextApp_night_small), 0, sp.length(), 
                                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                for (int i=0; i<sels.size(); i++)
                    sp.setSpan(new TextAppearanceSpan(Core.getMainContext(), R.style.secLargeTextApp_night_small), sels.get(i).begin, sels.get(i).end, 
                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);                
            }
        } else {
            if (Preferences.isDayTheme()){
                sp.setSpan(new TextAppearanceSpan(Core.getMainContext(), R.style.secSmallTextApp_day_large), 0, sp.length(), 
                                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                for (int i=0; i<sels.size(); i++)
                    sp.setSpan(new TextAppearanceSpan(Core.getMainContext(), R.style.secLargeTextApp_day_large), sels.get(i).begin, sels.get(i).end, 
                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);                
            } else{
                sp.setSpan(new TextAppearanceSpan(Core.getMainContext(), R.style.secSmallTextApp_night_large), 0, sp.length(), 
                                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                for (int i=0; i<sels.size(); i++)
                    sp.setSpan(new TextAppearanceSpan(Core.getMainContext(), R.style.secLargeTextApp_night_large), sels.get(i).begin, sels.get(i).end, 
                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);                
            }
        }

		
		return sp;
	}
	
	/**
	 * One recorded second-type range, with an optional color.
	 */
	private class Selection{
		public int begin;
		public int end;
		public int color = 0;
	}
	
	/**
	 * Shared by all add calls and by getResultSpannable; the recorded ranges index into this text.
	 */
	StringBuilder sb = new StringBuilder();
	ArrayList<Selection> sels = new ArrayList<Selection>();
}
