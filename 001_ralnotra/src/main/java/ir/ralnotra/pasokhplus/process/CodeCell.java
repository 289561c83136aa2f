/*
 * Pairs one option sample with its option group for a single code digit. copy duplicates both
 * parts through their own copy methods, and the annotated names are the keys Gson uses.
 */
package ir.ralnotra.pasokhplus.process;

import com.google.gson.annotations.SerializedName;

public final class CodeCell {
    @SerializedName("pb")
    OptionBase sample;

    @SerializedName("p")
    OptionGroup pasokh;

    public CodeCell(OptionBase sample, OptionGroup pasokh) {
        this.sample = sample;
        this.pasokh = pasokh;
    }

    private CodeCell(CodeCell source) {
        sample = source.sample.copy();
        pasokh = source.pasokh.copy();
    }

    @Override
    public final Object clone() {
        return copy();
    }

    public final CodeCell copy() {
        return new CodeCell(this);
    }
}
