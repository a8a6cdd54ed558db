/*
 * Holds two static, process-wide lists of shifts: a plan for one date and the driver's history. It
 * also turns their entries into styled text for the screens. setPlanList and setHistList replace
 * the lists with copies of the given shifts. The count, id and text getters then read them by
 * index, falling back to 0, false or a '<Нет смен>' text when the index is out of range. showPlan
 * and showHist open the matching activities from Core's main context, and showBuyResult and
 * showSellResult report server result codes to the user.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;

import java.util.ArrayList;
import java.util.Date;

import ru.zenrenix.taxi064.ui.ShiftHistAct;
import ru.zenrenix.taxi064.ui.ShiftPlanAct;
import ru.zenrenix.taxi064.utils.Utils;

public class Shifts {

    /**
     * One shift record, used for both plan and history entries; state, smenType, type and
     * smenLength decide which lines the text builders produce.
     */
    public static class Shift {
        public int shiftID;
        public String name;
        public int startTime;
        public int finishTime;
        public float cost;
        /*состояние смены у водителя*/
        public int state; /* 0,1- новая, 2-в работе, 3-успешная	4-неуспешная */
        public int type;
        public int smenType;/* 0- на период, 1- по длительности */
        public int smenLength;/* время продолжительности */


        /**
         * Copies each field by hand; the list setters use it so the stored lists share no Shift
         * objects with the caller's list.
         */
        public Shift clone() {
            Shift s = new Shift();
            s.shiftID = this.shiftID;
            s.name = this.name;
            s.startTime = this.startTime;
            s.finishTime = this.finishTime;
            s.cost = this.cost;
            s.state = this.state;
            s.type = this.type;
            s.smenType = this.smenType;
            s.smenLength = this.smenLength;
            return s;
        }
    }

    /**
     * Date passed with the last plan list, returned unchanged by getPlanDateUnix.
     */
    private static int planDateUnix;

    private static ArrayList<Shift> planList = new ArrayList<Shift>();
    private static ArrayList<Shift> histList = new ArrayList<Shift>();


    public static int getPlanDateUnix() {
        return planDateUnix;
    }

    /**
     * Sets the date first, then replaces the whole plan with clones; an empty list leaves the plan
     * empty, so getTextPlan then shows '<Нет смен>'.
     */
    public static void setPlanList(int onDateUnix, ArrayList<Shift> list) {
        planDateUnix = onDateUnix;
        planList.clear();
        for (int i = 0; i < list.size(); i++)
            planList.add(list.get(i).clone());
    }

    public static int getPlanCount(){
        return planList.size();
    }

    /**
     * Builds the text in one StringBuilder and records the start and end offsets of each value, so
     * AbsoluteSizeSpan covers only the values and labels keep the default size. For example,
     * 'Наименование:\n' is 14 characters, so s1 is 14, and a 5-character name gives e1 of 19.
     */
    public static Spannable getTextPlan(int index, int fontSize){
        Spannable sp;
        if(0 <= index && index < planList.size()){
            StringBuilder sb = new StringBuilder();
            sb.append("Наименование:\n");
            int s1 = sb.length();
            sb.append(planList.get(index).name);
            int e1 = sb.length();

            // The offsets of a branch not taken stay 0; all are assigned up front because Java
            // requires assignment before use, and the span calls below choose the pair with the
            // same smenType and type tests.
            int s3, s2=0, e2=0,e3,s4,e4,s5,e5;
            s3=e3=0;

            if(planList.get(index).smenType==0){
                sb.append("\n\nПериод:\n");
                s2 = sb.length();
                // Times pass through Utils.unixTime2LocalSec and are multiplied by 1000L, so the
                // result is a long millisecond value for Date and DateFormat.
                long sTime = Utils.unixTime2LocalSec(planList.get(index).startTime) * 1000L;
                long fTime = Utils.unixTime2LocalSec(planList.get(index).finishTime) * 1000L;
                Date sDate = new Date(sTime);
                Date fDate = new Date(fTime);

                // If the month and day of month match (the year is not compared), only the times
                // are printed, e.g. '08:00 - 20:00'. Otherwise the finish also gets its day and
                // month, as for a shift running past midnight.
                if(sDate.getMonth() == fDate.getMonth() && sDate.getDate() == fDate.getDate()){
                    sb.append(DateFormat.format("kk:mm", sTime) + " - " + DateFormat.format("kk:mm", fTime));
                }else{
                    sb.append(DateFormat.format("kk:mm", sTime) + " - " + DateFormat.format("dd.MM kk:mm", fTime));
                }
                e2 = sb.length();
            }
            else{
                sb.append("\n\nПродолжительность: ");
                s3 = sb.length();
                sb.append(planList.get(index).smenLength);
                e3 = sb.length();
            }

            sb.append("\n\nЦена: ");
            s4 = sb.length();
            sb.append(planList.get(index).cost);
            e4 = sb.length();

            /*если тип == 0, выводим сдачу с заказов*/
            s5=e5=0;
            // Only type 0 adds the change-from-orders line, and its span is applied under the same
            // test below.
            if(planList.get(index).type == 0){
                sb.append("\nСдача с заказов: ");
                s5 = sb.length();
                sb.append("используется");
                e5 = sb.length();
            }

            sp = new SpannableString(sb.toString());
            sp.setSpan(new AbsoluteSizeSpan(fontSize), s1, e1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if(planList.get(index).smenType==0) sp.setSpan(new AbsoluteSizeSpan(fontSize), s2, e2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else sp.setSpan(new AbsoluteSizeSpan(fontSize), s3, e3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(fontSize), s4, e4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if(planList.get(index).type == 0) sp.setSpan(new AbsoluteSizeSpan(fontSize), s5, e5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }else{
            // Reached for any out-of-range index, including every index when the plan is empty.
            sp = new SpannableString("<Нет смен>");
            sp.setSpan(new AbsoluteSizeSpan(fontSize), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }

    /**
     * Returns 0 for an index outside the plan.
     */
    public static int getIdPlan(int index){
        if(0 <= index && index < planList.size())
            return planList.get(index).shiftID;
        else
            return 0;
    }

    public static int getIdHist(int index){
        if(0 <= index && index < histList.size())
            return histList.get(index).shiftID;
        else
            return 0;
    }

    public static void showPlan() {
        Intent i;

        i = new Intent(Core.getMainContext(), ShiftPlanAct.class);
        // REORDER_TO_FRONT brings an existing plan screen forward instead of stacking a second
        // one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Core.getMainContext().startActivity(i);
    }

    public static void showBuyResult(int result) {
        // Code 0 shows a toast, 3 and 8 show specific service messages, and any other code shows a
        // generic failure message.
        switch (result) {
            case 0:
                Core.showToast("Смена успешно куплена");
                break;
            case 3:
                Core.showServiceMessage("Недостаточный баланс для покупки смены");
                break;
            case 8:
                Core.showServiceMessage("Такая смена у вас уже есть");
                break;
            default:
                Core.showServiceMessage("Купить смену не удалось");
                break;
        }
    }

    public static void showSellResult(int result) {
        switch (result) {
            case 0:
                Core.showToast("Смена успешно возвращена");
                // On success, closes the history screen registered through setShiftHistAct, if one
                // is set.
                if( shiftHistAct!=null)
                    shiftHistAct.finish();
                break;
            default:
                Core.showServiceMessage("Вернуть смену не удалось");
                break;
        }
    }

    public static void setHistList(ArrayList<Shift> list) {
        histList.clear();
        for (int i = 0; i < list.size(); i++)
            histList.add(list.get(i).clone());
    }

    public static int getHistCount(){
        return histList.size();
    }

    public static void showHist() {
        Intent i;

        i = new Intent(Core.getMainContext(), ShiftHistAct.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Core.getMainContext().startActivity(i);
    }

    /**
     * Set by setShiftHistAct; while it is null, a successful return closes nothing.
     */
    private static Activity shiftHistAct = null;
    public static void setShiftHistAct(Activity activity){
        shiftHistAct = activity;
    }

    /**
     * Labels go through addFirstType and values through addSecondType, and the result is built
     * with Core's main context. With vertical true, the name and period values go under their
     * labels and the period splits onto two lines. The duration and price labels stay inline in
     * both modes.
     */
    public static Spannable getTextHist(int index, boolean vertical){
        TwoTypesText ttt = new TwoTypesText();
        if(0 <= index && index < histList.size()){
            ttt.addFirstType("Состояние: \n");
            // States 0 and 1 both show 'Новая'; a state outside 0 to 4 leaves the label with no
            // value.
            switch(histList.get(index).state){
                case 0:
                case 1:ttt.addSecondType("Новая");break;
                case 2:ttt.addSecondType("В работе");break;
                case 3:ttt.addSecondType("Успешная");break;
                case 4:ttt.addSecondType("Неуспешная");break;
            }

            if(vertical) ttt.addFirstType("\nНаименование:\n");
            else ttt.addFirstType("\nНаименование: ");
            ttt.addSecondType(histList.get(index).name);

            if(histList.get(index).smenType == 0){
                if(vertical) ttt.addFirstType("\nПериод:\n");
                else ttt.addFirstType("\nПериод: ");
                long sTime = Utils.unixTime2LocalSec(histList.get(index).startTime) * 1000L;
                long fTime = Utils.unixTime2LocalSec(histList.get(index).finishTime) * 1000L;
                if(vertical){
                    ttt.addSecondType(DateFormat.format("dd.MM kk:mm", sTime) + " -\n" + DateFormat.format("dd.MM kk:mm", fTime));
                }else{
                    ttt.addSecondType(DateFormat.format("dd.MM kk:mm", sTime) + " - " + DateFormat.format("dd.MM kk:mm", fTime));
                }
            }else{
                ttt.addFirstType("\nПродолжительность: ");
                ttt.addSecondType("" + histList.get(index).smenLength);
            }

            ttt.addFirstType("\nЦена: ");
            ttt.addSecondType("" + histList.get(index).cost);
        }else{
            ttt.addFirstType("");
            ttt.addSecondType("<Нет смен>");
        }

        return ttt.getResultSpannable(Core.getMainContext());
    }

    /**
     * Only state 0 allows a return. State 1 also shows as new but gives false here, as does any
     * out-of-range index.
     */
    public static boolean canSellShiftHist(int index){
        if(0 <= index && index < histList.size()){
            return histList.get(index).state == 0;
        }else
            return false;
    }
}
