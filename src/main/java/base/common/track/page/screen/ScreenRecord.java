/*
 * Immutable screen record that holds only a name and is built through ScreenRecordBuilder;
 * building without setName yields a null name.
 */
package base.common.track.page.screen;

public final class ScreenRecord {
    public final String name;

    private ScreenRecord(String name) {
        this.name = name;
    }

    public static class ScreenRecordBuilder {
        private String mName;

        public ScreenRecordBuilder setName(String name) {
            mName = name;
            return this;
        }

        public ScreenRecord build() {
            return new ScreenRecord(mName);
        }
    }
}
