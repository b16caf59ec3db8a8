/*
 * Loads a band table from the app assets under octaves/ and turns each row into an Octave of
 * spectrum bin indices. Each row holds tab-separated low, central and high frequencies, and comma
 * decimals are accepted. Bands straddling either edge of the half spectrum are clipped and bands
 * outside it are skipped. When a band shares a bin with the one before it, that earlier band is
 * pushed back one bin. The public methods only choose which table file to read.
 */
package com.ralsarix.processing;

import android.content.Context;

import com.ralsarix.refactor.device.devices.Device;
import com.ralsarix.refactor.model.Options;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class OctaveParser {
    private static ArrayList<Octave> getOctave(final Context context, final String filename, final Device device, final Options options) {
        final ArrayList<Octave> octave = new ArrayList<>();

        final BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("octaves/" + filename)));

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                final Octave tOctave = new Octave();

                mLine = mLine.replace(",", ".");
                final String[] lines = mLine.split("\t");

                // Convert frequencies to bin indices
                tOctave.low = (int) ((Double.parseDouble(lines[0]) - options.getMinFreq()) / device.getFreqStep());
                tOctave.central = (int) ((Double.parseDouble(lines[1]) - options.getMinFreq()) / device.getFreqStep());
                tOctave.high = (int) ((Double.parseDouble(lines[2]) - options.getMinFreq()) / device.getFreqStep());

                // A band straddling the lower edge, such as low -3 and high 8, becomes low 0 and
                // central 4.
                if (tOctave.low < 0 && tOctave.high > 0) {
                    tOctave.low = 0;
                    tOctave.central = tOctave.high / 2;
                } else if (tOctave.high > device.getBlockSize() / 2 - 1 && tOctave.low < device.getBlockSize() / 2 - 1) {
                    tOctave.high = device.getBlockSize() / 2 - 1;
                    tOctave.central = tOctave.low + (tOctave.high - tOctave.low) / 2;
                }

                if (tOctave.low >= 0 && tOctave.high <= device.getBlockSize() / 2 - 1 && tOctave.high > 0) {
                    // This only runs while two or more bands are held; if trimming leaves the
                    // previous band empty, the whole list is cleared.
                    if (octave.size() > 1) {
                        if (tOctave.low == octave.get(octave.size() - 1).high) {
                            octave.get(octave.size() - 1).high = tOctave.low - 1;
                            if (octave.get(octave.size() - 1).high < octave.get(octave.size() - 1).low) {
                                octave.clear();
                            }
                        }
                    }

                    if (tOctave.high > 0)
                        octave.add(tOctave);
                }

                // After a band is added, two neighbours that share a bin are separated again, and
                // a leading band that ends at bin 0 is dropped.
                if (octave.size() > 1)
                    if (octave.get(octave.size() - 1).low == octave.get(octave.size() - 2).high) {
                        octave.get(octave.size() - 2).high = octave.get(octave.size() - 1).low - 1;
                        if (octave.get(0).high == 0) {
                            octave.remove(0);
                        }
                    }
            }
            reader.close();

        } catch (IOException e) {

            // The bands read so far are returned, possibly none.
            e.printStackTrace();
        }
        return octave;
    }

    public static ArrayList<Octave> getFullOctave(final Context context, final Device device, final Options options) {
        return getOctave(context, "1.txt", device, options);
    }

    public static ArrayList<Octave> getThirdOctave(final Context context, final Device device, final Options options) {
        return getOctave(context, "1_3.txt", device, options);
    }

    public static ArrayList<Octave> getSexthOctave(final Context context, final Device device, final Options options) {
        return getOctave(context, "1_6.txt", device, options);
    }
}
