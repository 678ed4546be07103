/*
 * Reads only the first sample entry of an stsd box, skips the fixed fields by their known widths,
 * then scans the entry's child boxes by size. An esds child is walked down to its
 * AudioSpecificConfig, whose rate and channels replace the entry's. Other formats return with only
 * format set.
 */
package media.mp4;

import media.util.ByteChain;

/**
 * stsd: the first sample entry of a track. For avc1/avc3 it keeps the picture size and the avcC
 * record; for mp4a the channel count, the sample rate and the AudioSpecificConfig from esds.
 */
public class SampleDescriptionBox extends Box {

    public String format;
    public int width;
    public int height;
    public int channelCount;
    public int sampleRate;
    public byte[] avcC;
    public byte[] audioSpecificConfig;

    public SampleDescriptionBox(ByteChain chain) {
        chain.readInt();
        // With no entries, every field keeps its default and format stays null.
        if (chain.readInt() < 1) {
            return;
        }
        long entryStart = chain.position();
        long entryEnd = entryStart + chain.readUnsignedInt();
        format = BoxReader.fourCc(chain.readInt());
        chain.skip(8);
        if (format.equals("avc1") || format.equals("avc3")) {
            chain.skip(16);
            width = chain.readUnsignedShort();
            height = chain.readUnsignedShort();
            // Skips the 50 bytes from the resolution fields through depth and predefined, which
            // reaches the child boxes.
            chain.skip(50);
        } else if (format.equals("mp4a")) {
            chain.skip(8);
            channelCount = chain.readUnsignedShort();
            chain.skip(6);
            // The rate is 16.16 fixed point and only the integer part is kept, so 0xAC440000 gives
            // 44100.
            sampleRate = (int) (chain.readUnsignedInt() >>> 16);
        } else {
            return;
        }
        while (chain.position() + 8 <= entryEnd) {
            long childStart = chain.position();
            long childSize = chain.readUnsignedInt();
            String childType = BoxReader.fourCc(chain.readInt());
            if (childType.equals("avcC")) {
                avcC = chain.copy(childStart + 8, (int) childSize - 8);
            } else if (childType.equals("esds")) {
                readEsds(chain, childStart + childSize);
            }
            chain.seek(childStart + childSize);
        }
    }

    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Takes the sample rate and channel count from the AudioSpecificConfig: the sample entry's
     * channelcount is often the template value 2.
     */
    private void readAudioSpecificConfig(byte[] asc) {
        // Packs the first eight bytes big-endian and zero-padded, so a field of w bits starting at
        // bit pos is bits >>> (64 - pos - w).
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits = (bits << 8) | (i < asc.length ? asc[i] & 0xFF : 0);
        }
        // Object type 31 is an escape followed by six more bits, which moves the rate index from
        // bit 5 to bit 11.
        int pos = (bits >>> 59) == 31 ? 11 : 5;
        int rateIndex = (int) (bits >>> (60 - pos)) & 0x0F;
        pos += 4;
        // Index 15 carries an explicit 24-bit rate, and indices 13 and 14 leave the entry's rate.
        if (rateIndex == 15) {
            sampleRate = (int) (bits >>> (40 - pos)) & 0xFFFFFF;
            pos += 24;
        } else if (rateIndex < SAMPLE_RATES.length) {
            sampleRate = SAMPLE_RATES[rateIndex];
        }
        // For example, bytes 0x12 0x10 give type 2, rate index 4 (44100) and channel config 2.
        int channelConfig = (int) (bits >>> (60 - pos)) & 0x0F;
        if (channelConfig > 0 && channelConfig < 8) {
            channelCount = channelConfig == 7 ? 8 : channelConfig;
        }
    }

    /**
     * Walks ES_Descriptor (0x03), DecoderConfigDescriptor (0x04) down to DecoderSpecificInfo
     * (0x05), the AudioSpecificConfig.
     */
    private void readEsds(ByteChain chain, long end) {
        chain.readInt();
        while (chain.position() + 2 <= end) {
            int tag = chain.readUnsignedByte();
            int length = 0;
            int b;
            // Lengths use 7 bits per byte with the top bit marking that more follow, so 0x80 0x80
            // 0x80 0x22 gives 34.
            do {
                b = chain.readUnsignedByte();
                length = (length << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
            if (tag == 0x03) {
                // Skips the ES_Descriptor fields one by one so that the loop lands on its nested
                // descriptors.
                chain.skip(2);
                int flags = chain.readUnsignedByte();
                if ((flags & 0x80) != 0) {
                    chain.skip(2);
                }
                if ((flags & 0x40) != 0) {
                    chain.skip(chain.readUnsignedByte());
                }
                if ((flags & 0x20) != 0) {
                    chain.skip(2);
                }
            } else if (tag == 0x04) {
                // Object type, stream type, buffer size and two bit rates take 13 bytes before the
                // nested descriptor.
                chain.skip(13);
            } else if (tag == 0x05) {
                audioSpecificConfig = chain.copy(chain.position(), length);
                readAudioSpecificConfig(audioSpecificConfig);
                return;
            } else {
                chain.skip(length);
            }
        }
    }

}
