/*
 * Mutable record of one conversion job: input, output location, target format, state and progress.
 */
package wdm.mediaconversion;

public class ConversionItem {
    public String inputFileName;
    public String inputFile;
    public String outFileName;
    public String outFolder;
    public MediaFormatInfo info;
    public MediaFormat targetFormat;
    public String volume;
    public int conversionState;
    public int progress;
    public String outFilePath;
}
