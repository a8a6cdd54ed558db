package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import dispatch.TariffAssembler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tariff VM's rules: jumps, calls, external reads/writes, and what a bad image or opcode does. */
@RunWith(RobolectricTestRunner.class)
public class ScriptVMTest {

    private final List<String> writes = new ArrayList<>();
    /**
     * Reads return fixed values: N gives 5, Half gives 0.5, and a string read gives "k" plus its
     * index. Writes append "name[index]=value", so both the order and the indices are asserted.
     */
    private final ScriptManager.IExtReadWriterVM rw = new ScriptManager.IExtReadWriterVM() {
        public int onReadI(String a, String d) { return a.equals("N") ? 5 : 0; }
        public void onWriteI(String a, String d, int v) { writes.add(a + "[" + d + "]=" + v); }
        public float onReadF(String a, String d) { return a.equals("Half") ? 0.5f : 0; }
        public void onWriteF(String a, String d, float v) { writes.add(a + "[" + d + "]=" + v); }
        public String onReadS(String a, String d) { return "k" + d; }
        public void onWriteS(String a, String d, String v) { writes.add(a + "[" + d + "]=" + v); }
    };

    private void load(byte[] image) {
        ScriptManager.loadScript(image);
        ScriptManager.SetExtReadWriter(rw);
    }

    @Test
    public void loopCallComparisonAndExternalVariables() {
        // Main sums i from N = 5 down to 1 into acc (5+4+3+2+1 = 15) and writes it. It calls Twice
        // (0.5 * 4.0 = 2.0), writes 1 because acc equals 15, then reads Key at index "7" and
        // writes "k7" to Out at index "x".
        load(TariffAssembler.assemble(".var acc 0\n.var i 0\n"
                + ".proc Main\n rdi N\n store i\n"
                + "loop:\n load i\n jz done\n load acc\n load i\n add\n store acc\n"
                + " load i\n push 1\n sub\n store i\n jmp loop\n"
                + "done:\n load acc\n wri Acc\n call Twice\n"
                + " load acc\n push 15\n eq\n wri Eq\n"
                + " str \"x\"\n str \"7\"\n rds Key[]\n wrs Out[]\n ret\n"
                + ".proc Twice\n rdf Half\n pushf 4.0\n fmul\n wrf F\n ret\n"));
        ScriptManager.runVM("Main");
        assertEquals(Arrays.asList("Acc[]=15", "F[]=2.0", "Eq[]=1", "Out[x]=k7"), writes);

        // each run starts from the image's globals again; an unknown procedure runs nothing
        writes.clear();
        ScriptManager.runVM("Main");
        ScriptManager.runVM("NoSuchProc");
        assertEquals(Arrays.asList("Acc[]=15", "F[]=2.0", "Eq[]=1", "Out[x]=k7"), writes);
    }

    @Test
    public void badImageLoadsNothingAndBadOpcodeStopsTheRun() {
        Core.setMainContext(Robolectric.buildActivity(Activity.class).setup().get());
        byte[] good = TariffAssembler.assemble(".proc Main\n push 1\n wri A\n nop\n push 2\n wri B\n ret\n");

        // The corrupt copy is taken before good is changed, so each case differs from the
        // assembled image by one byte.
        byte[] corrupt = Arrays.copyOf(good, good.length);
        corrupt[4] = 'x'; // first section name is no longer "program "
        load(corrupt);
        ScriptManager.runVM("Main");
        assertEquals(new ArrayList<String>(), writes);

        good[4 + 12 + 16] = 0x77; // the nop: after version, section head and 16 bytes of code
        load(good);
        ScriptManager.runVM("Main");
        // Only A is written: the run stops at the unknown byte, before push 2 and wri B.
        assertEquals(Arrays.asList("A[]=1"), writes);
    }
}
