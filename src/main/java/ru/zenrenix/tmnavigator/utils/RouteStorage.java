/*
 * Keeps per-order route data as small text files in the app's private files directory, each named
 * by the order ID plus one of five extensions: two point caches (main route and route start) and
 * three integer version files. Point lists are flattened to alternating x and y strings and
 * written as an ArrayList's toString text. The loaders parse that text back by stripping the
 * brackets and splitting on ", ". Version readers fall back to a default when the file is missing
 * or empty. deleteOldRoutes uses getFilesNames to remove every such file except those of one
 * order.
 */
package ru.zenrenix.tmnavigator.utils;

import android.content.Context;
import android.graphics.Point;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.zenrenix.taxi064.utils.Logger;
import ru.zenrenix.tmnavigator.interfaces.IRouteStorage;

/**
 * Класс, управляющий работой с сохраненными маршрутами
 */
public class RouteStorage implements IRouteStorage {
	/**
	 * Suffixes appended to the decimal order ID; order 42's main route cache, for example, is
	 * "42.tmrc", and getFilesNames treats only these five suffixes as route data.
	 */
	private static final String EX_ROUTE_CACHE = ".tmrc";
	private static final String EX_ROUTE_VERSION = ".tmrv";
	private static final String EX_POINTS_VERSION = ".tmpv";
	
	/**
	 * Route-start counterparts of the cache and route-version files; they are written and read by
	 * their own methods and never share a file with the main route.
	 */
	private static final String EX_ROUTE_START_CACHE = ".tmrcs";
	private static final String EX_ROUTE_START_VERSION = ".tmrvs";

	/**
	 * Контекст приложения
	 */
	private Context mContext;
	
	/**
	 * Конструктор класса
	 * @param pContext Контекст приложения
	 */
	public RouteStorage(Context pContext) {
		// Every file operation goes through this context, so all names resolve inside its private
		// files directory; openFileOutput and openFileInput take bare names, which is why the
		// names carry no path.
		mContext = pContext;		
	}

	/**
	 * Получение списка имен всех возможных файлов с маршрутами
	 * @param pExceptOrderId ID заказа, файл с которым не попадет в сисок
	 * @return Список имен файлов
	 */
	private ArrayList<String> getFilesNames (int pExceptOrderId) {
		// Holds bare file names, not paths, which deleteOldRoutes resolves again against the files
		// directory.
		ArrayList<String> tmpfileslist = new ArrayList<String>();
		
		File tmpdirfiles = mContext.getFilesDir();
   	 
		if (tmpdirfiles != null) {
			File[] tmpfilesarray = tmpdirfiles.listFiles();
			
			for (File tmpf : tmpfilesarray) {
				// A file qualifies by suffix alone; ".tmrcs" and ".tmrvs" are tested separately
				// because a name ending in them does not end with ".tmrc" or ".tmrv".
				if (tmpf.getPath().endsWith(EX_POINTS_VERSION)
					|| tmpf.getPath().endsWith(EX_ROUTE_VERSION)
					|| tmpf.getPath().endsWith(EX_ROUTE_CACHE)
					|| tmpf.getPath().endsWith(EX_ROUTE_START_VERSION)
					|| tmpf.getPath().endsWith(EX_ROUTE_START_CACHE)) {
					
					String tmp = String.valueOf(pExceptOrderId);
					
					// Exclusion needs an exact name match, so with pExceptOrderId 42 the file
					// "42.tmrc" is skipped while "142.tmrc" still goes into the list.
					if (tmpf.getName().equals(tmp + EX_POINTS_VERSION)
						|| tmpf.getName().equals(tmp + EX_ROUTE_VERSION)
						|| tmpf.getName().equals(tmp + EX_ROUTE_CACHE)
						|| tmpf.getName().equals(tmp + EX_ROUTE_START_VERSION)
						|| tmpf.getName().equals(tmp + EX_ROUTE_START_CACHE)){
							
							
					} else {
						tmpfileslist.add(tmpf.getName());
					}
				}
			}
		}
		
		return tmpfileslist;
	}

	/**
	 * Сохраняет ArrayList& lt;String> в файл
	 * @param pFileName Имя файла
	 * @param pList ArrayList& lt;String> для сохранения в файл
	 * @return Результат выполнения
	 */
	private boolean saveStringArrayListToFile(String pFileName, String pExtension, ArrayList<String> pList){
		boolean tmpret = true;
		
		try {
			// MODE_PRIVATE replaces any earlier content of the file, so each save writes the whole
			// list anew.
			FileOutputStream UserOutput = mContext.openFileOutput (pFileName + pExtension, Context.MODE_PRIVATE);
	   	 	// The text is the list's toString form, e.g. "[10, 20, 30, 40]", which the loaders
	   	 	// undo by removing the brackets and splitting on ", ".
	   	 	UserOutput.write(pList.toString().getBytes());
            // sync forces the written bytes to the storage device before close, so the file is
            // complete on disk when the method returns true.
            UserOutput.getFD().sync();
	   	 	UserOutput.close();
		} catch (Exception e) {
			e.printStackTrace();
			
			// A failure in opening, writing or syncing is reported only through this false result
			// and the printed stack trace.
			tmpret = false;
		}
		
		return tmpret;
	}

	/**
	 * Сохраняет новый маршрут в память телефона
	 * @param pOrderId ID текущего заказа
	 * @param pPointsList Список координат на карте для набора Point&lt;точек&gt;
	 */
	@Override
	public void saveNewRoute(int pOrderId, ArrayList<Point> pPointsList) {
		ArrayList<String> tmplist = new ArrayList<String>();
		
		// Each point becomes two consecutive entries, x then y, so n points are stored as 2n
		// numbers; an empty list is saved as "[]".
		for (int tmpi = 0; tmpi < pPointsList.size(); tmpi++) {
			tmplist.add(String.valueOf(pPointsList.get(tmpi).x));
			tmplist.add(String.valueOf(pPointsList.get(tmpi).y));
		}
		
		// Overwrites the order's ".tmrc" file; the route-start cache is not touched.
		saveStringArrayListToFile(String.valueOf(pOrderId), EX_ROUTE_CACHE, tmplist);
	}

	/**
	 * Загрузка маршрута из файла по ID заказа
	 * @param pOrderId ID заказа
	 * @return Список координат на карте для набора Point&lt;точек&gt;
	 */
	@Override
	public ArrayList<Point> loadRouteById(int pOrderId) {
		ArrayList<Point> tmpret = new ArrayList<Point>();

		StringBuffer tmpstr = new StringBuffer();
   	 	String tmpLine;
   	 	
   	 	try {
   	 		// A missing file throws FileNotFoundException, which the catch absorbs, leaving the
   	 		// buffer empty and the result an empty list.
   	 		FileInputStream UserInput = mContext.openFileInput(String.valueOf((pOrderId)) + EX_ROUTE_CACHE);
   	 		BufferedReader UserReader = new BufferedReader(new InputStreamReader(UserInput));
   	 	
   	 		if (UserInput!=null) { 
   	 			// Lines are joined without their line breaks; the saved text contains none, so it
   	 			// comes back as written.
   	 			while ((tmpLine = UserReader.readLine()) != null) {
   	 				tmpstr.append(tmpLine);
   	 			}
   	 		}

   	 		UserInput.getFD().sync();
   	 		UserInput.close();
   	 	} catch(Exception e) {
			e.printStackTrace();
		}
		// Worked example: "[10, 20, 30, 40]" becomes "10, 20, 30, 40" and splits into four
		// strings, while an empty buffer splits into one empty string.
		String[] tstr = tmpstr.toString().replace("[", "").replace("]", "").split(", ");
		
		// Integer division pairs the strings: four give two points (10,20) and (30,40), one empty
		// string gives zero points, and an odd last string is ignored.
		for (int tmpi = 0; tmpi < (tstr.length / 2); tmpi++) {
			
			Point ptmp = new Point();
			// A token that is not an integer throws NumberFormatException out of the method,
			// because parsing happens outside the try.
			ptmp.x = Integer.valueOf(tstr[tmpi * 2]);
			ptmp.y = Integer.valueOf(tstr[tmpi * 2 + 1]);
			
			tmpret.add(ptmp);
			Logger.append("loadRouteByIdPoint p.x" + ptmp.x + " p.y " + ptmp.y);
		}
		
		return tmpret;
	}

	/**
	 * Удаление старых маршрутов в память телефона
	 * @param pExceptOrderId ID заказа, файл с маршрутом которого удаляться не будет
	 */
	@Override
	public void deleteOldRoutes(int pExceptOrderId) {
		ArrayList<String> tl = new ArrayList<String>();
		// Only files with one of the five route suffixes are listed, so other files in the
		// directory survive, and all five files of pExceptOrderId are kept.
		tl = getFilesNames(pExceptOrderId);
		
		File tdir = mContext.getFilesDir();
		
		if (tdir.isDirectory()) {
			for (int tmpi = 0; tmpi < tl.size(); tmpi++) {
				// Names are resolved against the same getFilesDir directory that getFilesNames
				// listed.
				File tmpfile = new File(tdir, tl.get(tmpi));
				// The result of delete is not checked; a file that fails to delete stays and is
				// listed again on the next call.
				tmpfile.delete();
			}												
		}
	}

	/**
	 * Загрузка версии маршрута
	 * 
	 * @param pOrderId ID заказа
	 * @return Результат выполнения
	 */
	@Override
	public int loadVersionRouteStart(int pOrderId) {
		String tmpret;
		
		StringBuffer tmpstr = new StringBuffer();
   	 	String tmpLine;
   	 	
   	 	try {
   	 		// Same read pattern as loadRouteById: a missing file is caught and leaves the buffer
   	 		// empty.
   	 		FileInputStream UserInput = mContext.openFileInput(String.valueOf((pOrderId)) + EX_ROUTE_START_VERSION);
   	 		BufferedReader UserReader = new BufferedReader(new InputStreamReader(UserInput));
   	 	
   	 		if (UserInput!=null) { 
   	 			while ((tmpLine = UserReader.readLine()) != null) {
   	 				tmpstr.append(tmpLine);
   	 			}
   	 		}

   	 		UserInput.getFD().sync();
   	 		UserInput.close();
   	 	} catch(Exception e) {
			e.printStackTrace();
		}
		tmpret = tmpstr.toString();
		
		// A missing or empty file yields -10, e.g. for an order whose route-start version was
		// never stored.
		if ("".equals(tmpret)) {
			tmpret = "-10";
		}

		// Text that is not a plain integer throws NumberFormatException to the caller.
		return Integer.valueOf(tmpret);
	}

	/**
	 * Обновление версии маршрута для указанного заказа
	 * @param pOrderId ID заказа
	 * @param pPointVersion Версия маршрута
	 */
	@Override
	public void updateVersionRouteStart(int pOrderId, int pPointVersion) {
		try {
			// Overwrites any earlier value with the version as decimal text without a newline,
			// matching what loadVersionRouteStart parses.
			FileOutputStream UserOutput = mContext.openFileOutput(String.valueOf((pOrderId)) + EX_ROUTE_START_VERSION, Context.MODE_PRIVATE);
	   	 	UserOutput.write(String.valueOf(pPointVersion).getBytes());
            UserOutput.getFD().sync();
            UserOutput.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * Загрузка версий маршрута по ID вазказа
     *
     * @param pOrderId ID заказа
     * @return Результат выполнения
     */
    @Override
    public int loadVersionRoute(int pOrderId) {
        String tmpret;

        StringBuffer tmpstr = new StringBuffer();
        String tmpLine;

        try {
            // Reads the main route version file, separate from the route-start version read by
            // loadVersionRouteStart.
            FileInputStream UserInput = mContext.openFileInput(String.valueOf((pOrderId)) + EX_ROUTE_VERSION);
            BufferedReader UserReader = new BufferedReader(new InputStreamReader(UserInput));

            if (UserInput!=null) {
                while ((tmpLine = UserReader.readLine()) != null) {
                    tmpstr.append(tmpLine);
                }
            }

            UserInput.getFD().sync();
            UserInput.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        tmpret = tmpstr.toString();

        // Same -10 default as the route-start version when nothing is stored.
        if ("".equals(tmpret)) {
            tmpret = "-10";
        }

        return Integer.valueOf(tmpret);
    }

    /**
     * Обновление версии маршрута
     * @param pOrderId ID заказа
     * @param pPointVersion Версия маршрута
     */
    @Override
    public void updateVersionRoute(int pOrderId, int pPointVersion) {
        try {
            // Writes the decimal text that loadVersionRoute reads back; version 3, for example, is
            // stored as "3".
            FileOutputStream UserOutput = mContext.openFileOutput(String.valueOf(pOrderId)	+ EX_ROUTE_VERSION, Context.MODE_PRIVATE);
            UserOutput.write(String.valueOf(pPointVersion).getBytes());
            UserOutput.getFD().sync();
            UserOutput.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * Возвращение версии точек
	 * @param pOrderId  ID заказа
	 * @return Версия точек
	 */
	@Override
	public int loadVersionPoints(int pOrderId) {
		String tmpret;
		
		StringBuffer tmpstr = new StringBuffer();
   	 	String tmpLine;
   	 	
   	 	try {
   	 		FileInputStream UserInput = mContext.openFileInput(String.valueOf((pOrderId)) + EX_POINTS_VERSION);
   	 		BufferedReader UserReader = new BufferedReader(new InputStreamReader(UserInput));
   	 	
   	 		if (UserInput!=null) { 
   	 			while ((tmpLine = UserReader.readLine()) != null) {
   	 				tmpstr.append(tmpLine);
   	 			}
   	 		}

   	 		UserInput.getFD().sync();
   	 		UserInput.close();
   	 	} catch(Exception e) {
			e.printStackTrace();
		}
		tmpret = tmpstr.toString();
		
		// Unlike the two route versions, a missing or empty points-version file defaults to 1.
		if ("".equals(tmpret)) {
			tmpret = "1";
		}

		return Integer.valueOf(tmpret);
	}

	/**
	 * Обновление версии точек
	 * @param pOrderId ID заказа
	 */
	@Override
	public void updateVersionPoints(int pOrderId, int pNewVersion) {
		try {
			// Overwrites the order's ".tmpv" file with pNewVersion as decimal text.
			FileOutputStream UserOutput = mContext.openFileOutput(String.valueOf((pOrderId)) + EX_POINTS_VERSION, Context.MODE_PRIVATE);
			UserOutput.write(String.valueOf(pNewVersion).getBytes());
			UserOutput.getFD().sync();
		    UserOutput.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	 /**
	  * Same x-then-y flattening as saveNewRoute, but into the order's ".tmrcs" file, so the
	  * route-start and main route caches are independent.
	  */
	 @Override
	    public void saveNewRouteStart(int pOrderId, ArrayList<Point> pPointsList) {
	        ArrayList<String> tmplist = new ArrayList<String>();

	        for (int tmpi = 0; tmpi < pPointsList.size(); tmpi++) {
	            tmplist.add(String.valueOf(pPointsList.get(tmpi).x));
	            tmplist.add(String.valueOf(pPointsList.get(tmpi).y));
	        }

	        saveStringArrayListToFile(String.valueOf(pOrderId), EX_ROUTE_START_CACHE, tmplist);
	    }

	    /**
	     * Mirrors loadRouteById on the ".tmrcs" file, with the same bracket stripping, pairing,
	     * empty-list fallback and log text.
	     */
	    @Override
	    public ArrayList<Point> loadRouteStartById(int pOrderId) {
	        ArrayList<Point> tmpret = new ArrayList<Point>();

	        StringBuffer tmpstr = new StringBuffer();
	        String tmpLine;

	        try {
	            FileInputStream UserInput = mContext.openFileInput(String.valueOf((pOrderId)) + EX_ROUTE_START_CACHE);
	            BufferedReader UserReader = new BufferedReader(new InputStreamReader(UserInput));

	            if (UserInput!=null) {
	                while ((tmpLine = UserReader.readLine()) != null) {
	                    tmpstr.append(tmpLine);
	                }
	            }

	            UserInput.getFD().sync();
	            UserInput.close();
	        } catch(Exception e) {
	            e.printStackTrace();
	        }
	        String[] tstr = tmpstr.toString().replace("[", "").replace("]", "").split(", ");

	        for (int tmpi = 0; tmpi < (tstr.length / 2); tmpi++) {

	            Point ptmp = new Point();
	            ptmp.x = Integer.valueOf(tstr[tmpi * 2]);
	            ptmp.y = Integer.valueOf(tstr[tmpi * 2 + 1]);

	            tmpret.add(ptmp);
	            Logger.append("loadRouteByIdPoint p.x" + ptmp.x + " p.y " + ptmp.y);
	        }

	        return tmpret;
	    }
}
