/*
 * Loads a script image into static fields and runs its procedures through ScriptVM. loadScript
 * parses the image with unpackExec: a 4-byte version, then sections that each hold an 8-character
 * name, a 4-byte length and a payload of bytecode, initial stack words, a string table or the
 * exported procedure table. runVM hands the parsed pieces to ScriptVM, resets the VM and starts a
 * named procedure; until a script loads, the VM gets empty arrays. Parse errors become an
 * exception carrying the failing offset, which loadScript shows and logs.
 */
package ru.zenrenix.taxi064;

import java.util.ArrayList;

import ru.zenrenix.taxi064.utils.Utils;

public class ScriptManager {

    private static class ExecCorruptedException extends Exception {
        // Сообщение - смещение в буфере, на котором обнаружена ошибка
        public ExecCorruptedException(String pText) {
            super(pText);
        }
    }

    /**
     * Parsed sections, replaced wholesale by clearInfo and at the start of unpackExec, and read by
     * runVM.
     */
    private static byte curInitProgrm[] = new byte[0];
    private static int curInitStack[] = new int[0];
    private static ArrayList<String> curInitStrings = new ArrayList<String>();
    private static ArrayList<ScriptVM.Proc> curProcTable = new ArrayList<ScriptVM.Proc>();

    /**
     * Written as a subtraction so position plus length cannot overflow. Example: buffer 10,
     * position 8, length 4 gives 4 > 2, so it throws. A negative length throws too.
     */
    private static void checkLen(int pLen, int pInCurPos, int pBufLen) throws ExecCorruptedException {
        if (pLen < 0 || pLen > (pBufLen - pInCurPos)) {
            throw new ExecCorruptedException("" + pInCurPos);
        }
    }

    /**
     * Resets every section to empty; a later runVM then gives ScriptVM an empty program.
     */
    public static void clearInfo() {
        curInitProgrm = new byte[0];
        curInitStack = new int[0];
        curInitStrings = new ArrayList<String>();
        curProcTable = new ArrayList<ScriptVM.Proc>();
    }

    /**
     * Sections may come in any order and may repeat: a later program or stack section replaces the
     * earlier one, while strings and export entries are appended. If an exception is thrown, the
     * fields keep the sections parsed before the failure.
     */
    private static void unpackExec(byte pBuf[]) throws ExecCorruptedException {
        // Очищаем все поля
        curInitProgrm = new byte[0];
        curInitStack = new int[0];
        curInitStrings = new ArrayList<String>();
        curProcTable = new ArrayList<ScriptVM.Proc>();
        int curPos = 0;
        int bufLen = pBuf.length;
        String curSectName = "";
        // Проверка версии
        checkLen(4, curPos, bufLen);
        // Only version 1 is parsed. Any other version leaves every section empty and shows a toast
        // instead of throwing.
        int version = Utils.ByteaToInt(pBuf, curPos);
        curPos += 4;
        if (version == 1) {
            while (curPos < bufLen) {
                int len = 0;
                int i = 0;
                checkLen(8, curPos, bufLen);
                // Names are space-padded to eight characters and compared case-insensitively; an
                // unknown name throws with the offset just past the name.
                curSectName = Utils.Bytea1251ToString(pBuf, curPos, 8);
                curPos += 8;
                // Песрвый сегмент - байткод
                if (curSectName.equalsIgnoreCase("program "))
                {
                    checkLen(4, curPos, bufLen);
                    len = Utils.ByteaToInt(pBuf, curPos);
                    curPos += 4;
                    checkLen(len, curPos, bufLen);
                    // Копируем массив байтов
                    curInitProgrm = new byte[len];
                    System.arraycopy(pBuf, curPos, curInitProgrm, 0, len);
                    curPos += len;
                }
                else
                    // Второй сегмент - стек
                    if (curSectName.equalsIgnoreCase("stack   "))
                    {
                        checkLen(4, curPos, bufLen);
                        len = Utils.ByteaToInt(pBuf, curPos);
                        curPos += 4;
                        // длина стека должна быть кратна 4
                        if (len % 4 != 0) {
                            throw new ExecCorruptedException("" + curPos);
                        }
                        checkLen(len, curPos, bufLen);
                        // Проеобразуем массив байтов в массив четырехбайтных слов
                        curInitStack = new int[len/4];
                        i = 0;
                        while (i < len/4) {
                            // Слово собирается из четырёх байтов, младший байт первым
                            curInitStack[i] = (pBuf[curPos] & 0xff) | (pBuf[curPos+1] & 0xff) << 8 |
                                            (pBuf[curPos+2] & 0xff) << 16 | (pBuf[curPos+3] & 0xff) << 24;
                            curPos += 4;
                            i++;
                        }
                    }
                    else
                        // Третий сегмент - строки
                        if (curSectName.equalsIgnoreCase("strings "))
                        {
                            checkLen(4, curPos, bufLen);
                            len = Utils.ByteaToInt(pBuf, curPos);
                            curPos += 4;
                            checkLen(len, curPos, bufLen);
                            // The section end is fixed here, and entries are read until the cursor
                            // reaches or passes it. Each entry is a 4-byte length followed by that
                            // many bytes of text.
                            int curPosMax = curPos + len;
                            while (curPos < curPosMax)
                            {
                               checkLen(4, curPos, bufLen);
                               int curStringLen = Utils.ByteaToInt(pBuf, curPos);
                               curPos += 4;
                               checkLen(curStringLen, curPos, bufLen);
                               curInitStrings.add(Utils.Bytea1251ToString(pBuf, curPos, curStringLen));
                               curPos += curStringLen;
                            }
                        }
                    else
                        // Четвёртый сегмент - экспортируемые процедуры
                        if (curSectName.equalsIgnoreCase("export  "))
                        {
                            checkLen(4, curPos, bufLen);
                            len = Utils.ByteaToInt(pBuf, curPos);
                            curPos += 4;
                            checkLen(len, curPos, bufLen);
                            // Each export entry is a 4-byte address, a 4-byte name length and then
                            // the name bytes.
                            int curPosMax = curPos + len;
                            while (curPos < curPosMax)
                            {
                                ScriptVM.Proc curProc = new ScriptVM.Proc();
                                checkLen(4, curPos, bufLen);
                                curProc.addr = Utils.ByteaToInt(pBuf, curPos);
                                curPos += 4;
                                checkLen(4, curPos, bufLen);
                                len = Utils.ByteaToInt(pBuf, curPos);
                                curPos += 4;
                                checkLen(len, curPos, bufLen);
                                curProc.name = Utils.Bytea1251ToString(pBuf, curPos, len);
                                curPos += len;
                                curProcTable.add(curProc);
                            }
                        }
                    else
                            throw new ExecCorruptedException("" + curPos);
            }
        }
        else
            Core.showToast("Не поддерживается версия скрипта");
    }

    /**
     * All setters run before reset so the VM starts from the loaded image; the static fields
     * themselves are passed, and no copies are made here.
     */
    public static void runVM(String pProcName) {
        ScriptVM.setProgrm(curInitProgrm);
        ScriptVM.setStack(curInitStack);
        ScriptVM.setStrings(curInitStrings);
        ScriptVM.setProcTable(curProcTable);
        ScriptVM.reset();
        ScriptVM.run(pProcName);
    }

    /**
     * Parse errors are shown and logged but not rethrown. The length check runs in every case, so
     * an unsupported version, a program of at most one byte, or a parse error before any longer
     * program section was read all end with the missing-script toast.
     */
    public static void loadScript(byte[] buf) {
        try {
            unpackExec(buf);
        }
        catch(ExecCorruptedException e) {
            Core.showToast("Ошибка загрузки скрипта по смещению " + e.getMessage());
            Core.writeLog("Ошибка загрузки скрипта по смещению " + e.getMessage());
        }
        if (curInitProgrm.length <= 1) {
            Core.showToast("Отсутствует скрипт тарифа");
        }
    }

    /**
     * Callbacks through which the VM reads and writes outside int, float and string values, each
     * identified by an adr and a data string.
     */
    public interface IExtReadWriterVM {
        int onReadI(String adr, String data);

        void onWriteI(String adr, String data, int value);

        float onReadF(String adr, String data);

        void onWriteF(String adr, String data, float value);

        String onReadS(String adr, String data);

        void onWriteS(String adr, String data, String value);
    }

    /**
     * Forwards the callbacks straight to ScriptVM; nothing is stored here.
     */
    public static void SetExtReadWriter(IExtReadWriterVM pValue) {
        ScriptVM.SetExtReadWriter(pValue);
    }

}
