/*
 * Turns one input into one output; mapWith applies it across a list.
 */
package ir.ralnotra.pasokhplus.process;

public interface Mapper<I, O> {
    O map(I input);
}
