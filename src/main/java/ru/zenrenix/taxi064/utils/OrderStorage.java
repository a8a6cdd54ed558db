/*
 * Persists order records as one encrypted file per order in the app's private files directory and
 * rebuilds OrderBox objects from those files. Each order becomes a list of field strings whose
 * toString form is encrypted by SecuritySettings and saved under the order id plus an extension
 * that marks it as simple or border. Loading decrypts every file with either extension and reads
 * the fields back by position. Deleting and counting use the same naming scheme. Separately,
 * message ids and generated border ids are kept only in memory.
 */
package ru.zenrenix.taxi064.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.zenrenix.taxi064.interfaces.IOrderStorage;
import ru.zenrenix.taxi064.misc.OrderBox;

public class OrderStorage implements IOrderStorage {
	/**
	 * The extensions tell order files apart from any other file in the directory. The third value
	 * is written in place of an empty bill extra and turned back into an empty string on load.
	 */
	private static final String 
	ORDER_TYPE_SIMPLE = ".ts",
	ORDER_TYPE_BORDER = ".tb",
	EMPTY_NONE_KEY = "0x0000FF00DX1D"; // пустышка, если ордер не содержит доп. инф.
	private Context mContext = null;
	/**
	 * Created on the first addNewMsgId call, so the methods that read it must allow for null.
	 */
	private ArrayList<String> mMsgIds;
	/**
	 * Stays null until the first genBorderId call; that null is what makes genBorderId seed itself
	 * from the stored orders.
	 */
	private ArrayList<String> mBorderIds;
	private int mLastBorderId = -1;

	public OrderStorage(Context context){
		mContext = context;
	}

	@Override
	public boolean saveOrder(OrderBox pOrderBox) {
		return saveToFile(pOrderBox);
	}

	@Override
	public ArrayList<OrderBox> loadOrders() {
		return loadFromFile();
	}


	@Override
	public boolean removeOrder(int orderId, boolean border) {
		return deleteFile(orderId, border);
	}
	@Override
	public int getOrdersCount() {
		return getCountSimples() + getCountBorders();
	}

	/**
	 * Field order is fixed because loadFromFile reads by index: 0 border flag, 1 id, 2 amount, 3
	 * success, 4 bill extra, 5 trip distance, 6 trip time, 7 message id, and 8 tariff for border
	 * orders only.
	 */
	private boolean saveToFile(OrderBox pOrderBox) {
		FileOutputStream fos;
		boolean saved = false;
		ArrayList<String> orderInfo = new ArrayList<String>();
		String extention = "";
		if(!pOrderBox.isBorder()){
			extention = ORDER_TYPE_SIMPLE;
			orderInfo.add(String.valueOf(pOrderBox.isBorder()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderId()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderAmount()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderSuccess()));
			String billEx = String.valueOf(pOrderBox.getOrderBillExtra());
			if (!"".equals(billEx)) {
				orderInfo.add(billEx);
			} else {
				orderInfo.add(EMPTY_NONE_KEY);
			}
			orderInfo.add(String.valueOf(pOrderBox.getOrderTripDistance()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderTripTime()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderMsgId()));
		} else if(pOrderBox.isBorder()) {
			extention = ORDER_TYPE_BORDER;
			orderInfo.add(String.valueOf(pOrderBox.isBorder()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderId()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderAmount()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderSuccess()));
			String billEx = String.valueOf(pOrderBox.getOrderBillExtra()); 
			if (!"".equals(billEx)) {
				orderInfo.add(billEx);
			} else {
				orderInfo.add(EMPTY_NONE_KEY);
			}
			orderInfo.add(String.valueOf(pOrderBox.getOrderTripDistance()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderTripTime()));
			orderInfo.add(String.valueOf(pOrderBox.getOrderMsgId()));
			orderInfo.add(String.valueOf(pOrderBox.getBorderTariff()));
		}
		if (orderInfo == null || orderInfo.size() == 0)
			return saved;
		try {
			// The file name is the id plus the extension, so saving the same order kind and id
			// again replaces the earlier file.
			fos = mContext.openFileOutput(String.valueOf(pOrderBox.getOrderId()) + extention, Context.MODE_PRIVATE);
			// ArrayList.toString gives "[a, b, c]"; loadFromFile strips the brackets and splits on
			// ", " to undo it.
			fos.write(SecuritySettings.encrypt(orderInfo.toString()).getBytes());

			// Syncing flushes the bytes to storage before close, so the order is on disk once true
			// is returned.
			fos.getFD().sync();
			fos.close();
			saved = true;
		} catch (Exception e) {
		}
		return saved;
	}

	/**
	 * An order that fails to parse is skipped and the remaining orders still load.
	 */
	private ArrayList<OrderBox> loadFromFile() {
		ArrayList<OrderBox> listOrders = new ArrayList<OrderBox>();
		ArrayList<String> names = getFilesNames();
		for (int i = 0; i < names.size(); i++) {
			StringBuffer buffer = new StringBuffer();
			FileInputStream fis;
			try {
				fis = mContext.openFileInput(String.valueOf(names.get(i)));
				BufferedReader reader = new BufferedReader( new InputStreamReader(fis) );
				if (fis != null) {
					String orderOut;
					while ((orderOut = reader.readLine()) != null) {
						buffer.append(orderOut);
					}
				}
				fis.getFD().sync();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String[] preOrderStrings = SecuritySettings.decrypt(buffer.toString()).replace("[", "").replace("]", "").split(", ");
			ArrayList<String> preOrderBox = new ArrayList<String>(preOrderStrings.length);
			for (String s : preOrderStrings) {
				preOrderBox.add(s);
			}
			// The bill extra (field 4) may hold ", " itself: its pieces are joined back up to the 8 fields (9 for a border order).
			while (preOrderBox.size() > ("true".equals(preOrderBox.get(0)) ? 9 : 8))
				preOrderBox.set(4, preOrderBox.get(4) + ", " + preOrderBox.remove(5));
			OrderBox ob = new OrderBox();
			int orderId = 0;
			try {
				ob.setBorderAspect(Boolean.valueOf(preOrderBox.get(0)));
				orderId = Integer.valueOf(preOrderBox.get(1));
				ob.setOrderId(orderId);
				ob.setOrderAmount(Float.valueOf(preOrderBox.get(2)));
				ob.setOrderSuccess(Boolean.valueOf(preOrderBox.get(3)));
				// Reverses the substitution made in saveToFile, so an empty bill extra round-trips
				// as empty.
				if(EMPTY_NONE_KEY.equals(preOrderBox.get(4))){
					ob.setOrderBillExtra("");
				} else {
					ob.setOrderBillExtra(preOrderBox.get(4));
				}
				ob.setOrderTripDistance(Double.valueOf(preOrderBox.get(5)));
				ob.setOrderTripTime(Long.valueOf(preOrderBox.get(6)));
				ob.setOrderMsgId(Integer.valueOf(preOrderBox.get(7)));
				if(ob.isBorder()) ob.setBorderTariff(Integer.valueOf(preOrderBox.get(8)));

			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				e.printStackTrace();
				ob = null;
			}
			if (ob != null) listOrders.add(ob);
		}
		return listOrders;
	}

	/**
	 * Returns false when no file of that kind exists for the id.
	 */
	private boolean deleteFile(int orderId, boolean border){
		File dir = mContext.getFilesDir();
		String extention = "";
		if (border) extention = ORDER_TYPE_BORDER; else extention = ORDER_TYPE_SIMPLE;
		File file = new File(dir, String.valueOf(orderId) + extention);
		return file.delete();
	}

	private ArrayList<String> getFilesNames() {
		ArrayList<String> list = new ArrayList<String>();
		File fileList = mContext.getFilesDir();
		if (fileList != null) {
			File[] filenames = fileList.listFiles();
			for (File tmpf : filenames) {
				// Only order files are returned, so other files in the directory never reach the
				// decrypt step.
				if( tmpf.getPath().endsWith(ORDER_TYPE_SIMPLE) || tmpf.getPath().endsWith(ORDER_TYPE_BORDER) ) {
					list.add(tmpf.getName());
				}
			}
			return list;
		} else {
			return list;
		}
	}
	@Override
	public boolean orderExists(int orderId) {
		File file = new File(mContext.getFilesDir(), String.valueOf(orderId) + ORDER_TYPE_SIMPLE);
		return file.exists();
	}
	/**
	 * Counts by file suffix alone, without opening the files.
	 */
	public int getCountBorders() {
		int count = 0;
		File fileList = mContext.getFilesDir();
		File[] filenames = fileList.listFiles();
		for (File tmpf : filenames) {
			if( tmpf.getPath().endsWith(ORDER_TYPE_BORDER) ) {
				count = count + 1;
			}
		}
		return count;
	}
	public int getCountSimples() {
		int count = 0;
		File fileList = mContext.getFilesDir();
		File[] filenames = fileList.listFiles();
		for (File tmpf : filenames) {
			if( tmpf.getPath().endsWith(ORDER_TYPE_SIMPLE) ) {
				count = count + 1;
			}
		}
		return count;
	}
	public void addNewMsgId(int pMsgId){
		if (mMsgIds == null) mMsgIds = new ArrayList<String>();
		mMsgIds.add(String.valueOf(pMsgId));
	}
	public void removeMsgId(int pMsgId){
		// Removes the first entry whose string equals the id, so a duplicate id stays until it is
		// removed again.
		if (mMsgIds != null) mMsgIds.remove(String.valueOf(pMsgId));
	}
	public boolean msgIdExists(int pMsgId){
		boolean exists = false;
		if (mMsgIds != null && mMsgIds.size() > 0){
			for(int i=0; i<mMsgIds.size(); i++){
				final String msgId = mMsgIds.get(i);
				if (Integer.valueOf(msgId) == pMsgId) return true;
			}
		}
		return exists;
	}
	/**
	 * On the first call, when border files exist, the id becomes one more than the highest id
	 * among all loaded orders, simple ones included: stored ids 3 and 7 give 8. Otherwise the id
	 * is one more than the highest id generated so far, starting at 1. The result is stored in
	 * mLastBorderId for getGenBorderId.
	 */
	public void genBorderId(){
		int pBorderId = genNextBorderId();
		if(mBorderIds == null) {
			mBorderIds = new ArrayList<String>();

			if(getCountBorders() > 0){
				final ArrayList<OrderBox> obArray = loadOrders();
				if(obArray != null){
					int curId = 1;
					for (int i=0; i<obArray.size(); i++){
						int loadedId = obArray.get(i).getOrderId();
						if(curId <= loadedId) curId = loadedId + 1;
					}
					mBorderIds.add(String.valueOf(curId));
					mLastBorderId = curId;
					return;
				}
			}

		}
		mBorderIds.add(String.valueOf(pBorderId));
		mLastBorderId = pBorderId;
	}
	/**
	 * Returns one more than the largest id in mBorderIds, or 1 when the list is null or empty; ids
	 * 1, 4 and 2 give 5.
	 */
	private int genNextBorderId(){
		int nextId = 1;
		if (mBorderIds != null && mBorderIds.size() >= 1){
			for (int i=0; i<mBorderIds.size(); i++) {
				int curId = Integer.valueOf(mBorderIds.get(i));
				if (nextId <= curId) nextId = curId + 1; 
			}
		}
		return nextId;
	}
	public int getGenBorderId(){
		// Returns -1 until genBorderId has run.
		return mLastBorderId;
	}
}
