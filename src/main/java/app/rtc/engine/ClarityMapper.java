/*
 * Maps a clarity level to an index into RtcEngineWrapper's height table.
 */
package app.rtc.engine;

public final class ClarityMapper {
    private ClarityMapper() {
    }

    /**
     * Level 0 is the highest: 0 gives HEIGHT_1080 (5), which setHeight turns into 1080, and 4
     * gives HEIGHT_360. Any other level gives -1, which setHeight ignores.
     */
    public static int toIndex(int clarity) {
        switch (clarity) {
            case 0:
                return RtcEngineWrapper.HEIGHT_1080;
            case 1:
                return RtcEngineWrapper.HEIGHT_720;
            case 2:
                return RtcEngineWrapper.HEIGHT_540;
            case 3:
                return RtcEngineWrapper.HEIGHT_480;
            case 4:
                return RtcEngineWrapper.HEIGHT_360;
            default:
                return -1;
        }
    }
}
