package com.dorretia.imikorg;

/**
 * The user's settings, stored by SaveData as JSON. fontSize, autoPlaySpeed and commentFilter
 * hold the index of the chosen button on the settings screen (0 for the first one).
 */
public class Config {

    Integer fontSize;
    Integer autoPlaySpeed;
    Integer commentFilter;
    Boolean push;
    Boolean soundSe;
    Boolean anonymousComment;

    Config() {
        fontSize = FontSize.Medium.ordinal();
        autoPlaySpeed = AutoPlaySpeed.Normal.ordinal();
        commentFilter = CommentFilterIndex.None.rawValue();
        push = true;
        soundSe = true;
        anonymousComment = false;
    }

    /**
     * Story text size; Medium is DefineData.defaultFontSize.
     */
    public enum FontSize {
        ExSmall(13.0f),
        Small(15.0f),
        Medium(DefineData.defaultFontSize),
        Large(19.0f),
        ExLarge(21.0f);

        private final Float fontSize;
        private FontSize(Float size) {
            this.fontSize = size;
        }
        public Float rawValue() {
            return this.fontSize;
        }
    }

    /**
     * Pixels the story scrolls per auto-play step; Normal is the default speed.
     */
    public enum AutoPlaySpeed {
        VerySlow(1),
        Slow(2),
        Normal(3),
        Fast(5),
        VeryFast(8);

        private final Integer autoPlaySpeed;
        private AutoPlaySpeed(Integer speed) {
            this.autoPlaySpeed = speed;
        }
        public Integer rawValue() {
            return this.autoPlaySpeed;
        }
    }

    /**
     * The filter chosen on the settings screen.
     */
    public enum CommentFilterIndex {
        None(0),
        Weak(1),
        Medium(2),
        Strong(3);

        private final Integer commentFilterIndex;
        private CommentFilterIndex(Integer index) {
            this.commentFilterIndex = index;
        }
        public Integer rawValue() {
            return this.commentFilterIndex;
        }
    }

    /**
     * Report counts from which a comment is hidden under each filter.
     */
    public enum CommentFilter {
        Weak(10),
        Medium(5),
        Strong(2);

        private final Integer commentFilter;
        private CommentFilter(Integer count) {
            this.commentFilter = count;
        }
        public Integer rawValue() {
            return this.commentFilter;
        }
    }
}
