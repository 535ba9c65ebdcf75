package app.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import res.ShapeStyleables;

/**
 * A shape that defines geometry to be drawn. This shape is described by a corner treatment and a
 * corner size for each corner, plus an edge treatment for each side.
 * Each corner is defined by corner treatment and corner size.
 * Corner treatment is responsible for corner shape - if it's round or cut for example,
 * while size defines how big corner should be.
 */
public class ShapeAppearanceModel {

    public static final CornerSize HALF_CORNER_SIZE = new RelativeCornerSize(0.5f);
    CornerTreatment topLeftCorner;
    CornerTreatment topRightCorner;
    CornerTreatment bottomRightCorner;
    CornerTreatment bottomLeftCorner;
    CornerSize topLeftCornerSize;
    CornerSize topRightCornerSize;
    CornerSize bottomRightCornerSize;
    CornerSize bottomLeftCornerSize;
    EdgeTreatment topLeftEdge;
    EdgeTreatment topRightEdge;
    EdgeTreatment bottomRightEdge;
    EdgeTreatment bottomLeftEdge;

    /**
     * Holds the same defaults as Builder(), so new ShapeAppearanceModel() and builder().build()
     * describe the same shape.
     */
    public ShapeAppearanceModel() {
        topLeftCorner = CornerTreatments.createDefaultCornerTreatment();
        topRightCorner = CornerTreatments.createDefaultCornerTreatment();
        bottomRightCorner = CornerTreatments.createDefaultCornerTreatment();
        bottomLeftCorner = CornerTreatments.createDefaultCornerTreatment();
        topLeftCornerSize = new AbsoluteCornerSize(0);
        topRightCornerSize = new AbsoluteCornerSize(0);
        bottomRightCornerSize =new AbsoluteCornerSize(0);
        bottomLeftCornerSize =new AbsoluteCornerSize(0);
        topLeftEdge = CornerTreatments.createDefaultEdgeTreatment();
        topRightEdge = CornerTreatments.createDefaultEdgeTreatment();
        bottomRightEdge = CornerTreatments.createDefaultEdgeTreatment();
        bottomLeftEdge = CornerTreatments.createDefaultEdgeTreatment();
    }

    private ShapeAppearanceModel(Builder builder) {
        topLeftCorner = builder.topLeftCorner;
        topRightCorner = builder.topRightCorner;
        bottomRightCorner = builder.bottomRightCorner;
        bottomLeftCorner = builder.bottomLeftCorner;
        topLeftCornerSize = builder.topLeftCornerSize;
        topRightCornerSize = builder.topRightCornerSize;
        bottomRightCornerSize = builder.bottomRightCornerSize;
        bottomLeftCornerSize = builder.bottomLeftCornerSize;
        topLeftEdge = builder.topLeftEdge;
        topRightEdge= builder.topRightEdge;
        bottomRightEdge = builder.bottomRightEdge;
        bottomLeftEdge = builder.bottomLeftEdge;
    }
    public static Builder builder() {
        return new Builder();
    }
    /** Creates a ShapeAppearanceModel.Builder for a given shapeAppearance spec. */
    public static Builder builderFromStyle(Context context, int shapeAppearanceResId,int shapeAppearanceOverlayResId) {
        return builderFromStyleWithCornerSize(context,shapeAppearanceResId,shapeAppearanceOverlayResId, 0);
    }

    private static Builder builderFromStyleWithCornerSize(Context context, int shapeAppearanceResId,
                                                          int shapeAppearanceOverlayResId, int defaultCornerSize) {
        return builderFromStyleWithOverlay(
                context, shapeAppearanceResId, shapeAppearanceOverlayResId, new AbsoluteCornerSize(defaultCornerSize));
    }

    private static Builder builderFromStyleWithOverlay(Context context, int shapeAppearanceResId,
                                                       int shapeAppearanceOverlayResId, CornerSize defaultCornerSize) {

        // With an overlay, the base style becomes the theme of a wrapper context and the overlay
        // style is read. Any attribute the overlay leaves out falls back to that theme, so the
        // overlay overrides the base one attribute at a time.
        if (shapeAppearanceOverlayResId != 0) {
            context = new ContextThemeWrapper(context, shapeAppearanceResId);
            shapeAppearanceResId = shapeAppearanceOverlayResId;
        }

        // Without an overlay, only the base style is read.
        TypedArray a = context.obtainStyledAttributes(shapeAppearanceResId, ShapeStyleables.ShapeAppearance);

        try {
            // Corner family falls back in two steps: per-corner value, then cornerFamily, then 0.
            int cornerFamily = a.getInt(ShapeStyleables.ShapeAppearance_cornerFamily, 0);
            int cornerFamilyTopLeft = a.getInt(ShapeStyleables.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
            int cornerFamilyTopRight = a.getInt(ShapeStyleables.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
            int cornerFamilyBottomRight = a.getInt(ShapeStyleables.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
            int cornerFamilyBottomLeft = a.getInt(ShapeStyleables.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);
            // Corner size falls back the same way: per-corner size, then cornerSize, then the
            // caller's defaultCornerSize.
            CornerSize defaultCornerSize2 =
                    getCornerSize(a, ShapeStyleables.ShapeAppearance_cornerSize, defaultCornerSize);

            CornerSize topLeftCornerSize = getCornerSize(a, ShapeStyleables.ShapeAppearance_cornerSizeTopLeft, defaultCornerSize2);
            CornerSize topRightCornerSize =
                    getCornerSize(a, ShapeStyleables.ShapeAppearance_cornerSizeTopRight, defaultCornerSize2);
            CornerSize bottomRightCornerSize =
                    getCornerSize(a, ShapeStyleables.ShapeAppearance_cornerSizeBottomRight, defaultCornerSize2);
            CornerSize bottomLeftCornerSize =
                    getCornerSize(a, ShapeStyleables.ShapeAppearance_cornerSizeBottomLeft, defaultCornerSize2);

            // Each corner gets its treatment first and then its size. The size read from the style
            // therefore replaces any size the treatment carries.
            return new Builder()
                    .setTopLeftCorner(cornerFamilyTopLeft, topLeftCornerSize)
                    .setTopRightCorner(cornerFamilyTopRight, topRightCornerSize)
                    .setBottomRightCorner(cornerFamilyBottomRight, bottomRightCornerSize)
                    .setBottomLeftCorner(cornerFamilyBottomLeft, bottomLeftCornerSize);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading a value throws.
            a.recycle();
        }

    }



    /** Creates a ShapeAppearanceModel.Builder from View attributes. */
    public static Builder builderFromAttributes(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return builderFromAttributesWithCornerSize(context, attrs, defStyleAttr, defStyleRes, 0);
    }

    /** Creates a ShapeAppearanceModel.Builder from View attributes. */
    public static Builder builderFromAttributesWithCornerSize(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int defaultCornerSize) {
        return builderFromMaterialAttributes(
                context, attrs, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
    }

    /** Creates a ShapeAppearanceModel.Builder from View attributes. */
    public static Builder builderFromMaterialAttributes(Context context, AttributeSet attrs,
                                                        int defStyleAttr, int defStyleRes, CornerSize defaultCornerSize) {

        // Only the two style references are read from the view attributes. A missing one yields 0,
        // and an overlay of 0 means the base style is read alone.
        TypedArray a = context.obtainStyledAttributes(attrs, ShapeStyleables.MaterialShape, defStyleAttr, defStyleRes);
        int shapeAppearanceResId = a.getResourceId(ShapeStyleables.MaterialShape_shapeAppearance, 0);
        int shapeAppearanceOverlayResId = a.getResourceId(ShapeStyleables.MaterialShape_shapeAppearanceOverlay, 0);
        // Recycled before building, because only the two resource ids are needed from it.
        a.recycle();

        return builderFromStyleWithOverlay(context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);

    }

    /**
     * Maps one style attribute to a CornerSize. An absent attribute or an unsupported value type
     * returns defaultValue.
     */
    private static CornerSize getCornerSize(TypedArray a, int index, CornerSize defaultValue) {
        TypedValue value = a.peekValue(index);

        if (value == null) {
            return defaultValue;
        }

        if (value.type == TypedValue.TYPE_DIMENSION) {
            // A dimension becomes whole pixels for the current display, e.g. 8dp at density 2.0
            // gives 16.
            return new AbsoluteCornerSize(TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
        } else if (value.type == TypedValue.TYPE_FRACTION ) {
            // Both bases are 1, so "50%" and "50%p" both give a ratio of 0.5.
            return new RelativeCornerSize(value.getFraction(1f, 1f));
        }
        // Other types, such as plain integers or strings, are ignored and fall back to the
        // default.
        return defaultValue;
    }




    public EdgeTreatment getBottomRightEdge() {
        return bottomRightEdge;
    }

    public CornerTreatment getBottomLeftCorner() {
        return bottomLeftCorner;
    }

    public CornerSize getBottomLeftCornerSize() {
        return bottomLeftCornerSize;
    }

    public CornerTreatment getBottomRightCorner() {
        return bottomRightCorner;
    }

    public CornerSize getBottomRightCornerSize() {
        return bottomRightCornerSize;
    }

    public EdgeTreatment getBottomLeftEdge() {
        return bottomLeftEdge;
    }

    public EdgeTreatment getTopRightEdge() {
        return topRightEdge;
    }

    public EdgeTreatment getTopLeftEdge() {
        return topLeftEdge;
    }

    public CornerTreatment getTopLeftCorner() {
        return topLeftCorner;
    }

    public CornerSize getTopLeftCornerSize() {
        return topLeftCornerSize;
    }

    public CornerTreatment getTopRightCorner() {
        return topRightCorner;
    }

    public CornerSize getTopRightCornerSize() {
        return topRightCornerSize;
    }

    /** True when all edges are plain, all corners are rounded and all corner sizes are equal. */
    public boolean isRoundRect(RectF bounds) {
        // Compares exact classes, so a subclass of EdgeTreatment does not count as a plain edge.
        boolean hasEqualValues = bottomLeftEdge.getClass().equals(EdgeTreatment.class)
                && topRightEdge.getClass().equals(EdgeTreatment.class)
                && topLeftEdge.getClass().equals(EdgeTreatment.class)
                && bottomRightEdge.getClass().equals(EdgeTreatment.class);
        // Sizes are resolved against bounds and compared with exact float equality. The answer can
        // therefore change with the bounds passed in.
        float topLeftCornerSize = this.topLeftCornerSize.getCornerSize(bounds);
        boolean hasEqualCornerSizes =
                (topRightCornerSize.getCornerSize(bounds) == topLeftCornerSize)
                        && (bottomLeftCornerSize.getCornerSize(bounds) == topLeftCornerSize)
                        && (bottomRightCornerSize.getCornerSize(bounds) == topLeftCornerSize);
        // Uses instanceof, so subclasses of RoundedCornerTreatment count as rounded, unlike the
        // edge check above.
        boolean hasEqualCornerTreatments =
                (topRightCorner instanceof RoundedCornerTreatment)
                        && (topLeftCorner instanceof RoundedCornerTreatment)
                        && (bottomRightCorner instanceof RoundedCornerTreatment)
                        && (bottomLeftCorner instanceof RoundedCornerTreatment);
        return hasEqualValues && hasEqualCornerSizes && hasEqualCornerTreatments;
    }

    public Builder toBuilder() {
        // The new builder refers to this model's treatment, size and edge objects. Setting values
        // on it reassigns builder fields and leaves this model unchanged.
        return new Builder(this);
    }

    public ShapeAppearanceModel withCornerSize(float cornerSize) {
        // Only the four sizes are replaced. Treatments and edges are carried over as they are.
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    public ShapeAppearanceModel withCornerSize(CornerSize cornerSize) {
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    public ShapeAppearanceModel transform(CornerSizeUnaryOperator cornerSizeUnaryOperator) {
        // The operator runs once per corner, in the order top left, top right, bottom left, bottom
        // right. Treatments and edges are kept.
        return toBuilder()
                .setTopLeftCornerSize(cornerSizeUnaryOperator.apply(getTopLeftCornerSize()))
                .setTopRightCornerSize(cornerSizeUnaryOperator.apply(getTopRightCornerSize()))
                .setBottomLeftCornerSize(cornerSizeUnaryOperator.apply(getBottomLeftCornerSize()))
                .setBottomRightCornerSize(cornerSizeUnaryOperator.apply(getBottomRightCornerSize()))
                .build();
    }

    /** Maps each corner size to a new one in {@link #transform}. */
    public interface CornerSizeUnaryOperator {
        /**
         * The returned size replaces the given one. Returning the argument keeps that corner's
         * size.
         */
        CornerSize apply(CornerSize cornerSize);
    }
    /**
     * Builder class
     */
    public static final class Builder {
        private CornerTreatment topLeftCorner;
        private CornerTreatment topRightCorner;
        private CornerTreatment bottomRightCorner;
        private CornerTreatment bottomLeftCorner;
        private CornerSize topLeftCornerSize;
        private CornerSize topRightCornerSize;
        private CornerSize bottomRightCornerSize;
        private CornerSize bottomLeftCornerSize;
        private EdgeTreatment topLeftEdge;
        private EdgeTreatment topRightEdge;
        private EdgeTreatment bottomRightEdge;
        private EdgeTreatment bottomLeftEdge;

        public Builder() {
            topLeftCorner = CornerTreatments.createDefaultCornerTreatment();
            topRightCorner = CornerTreatments.createDefaultCornerTreatment();
            bottomRightCorner = CornerTreatments.createDefaultCornerTreatment();
            bottomLeftCorner = CornerTreatments.createDefaultCornerTreatment();
            topLeftCornerSize = new AbsoluteCornerSize(0);
            topRightCornerSize = new AbsoluteCornerSize(0);
            bottomRightCornerSize = new AbsoluteCornerSize(0);
            bottomLeftCornerSize = new AbsoluteCornerSize(0);
            topLeftEdge = CornerTreatments.createDefaultEdgeTreatment();
            topRightEdge = CornerTreatments.createDefaultEdgeTreatment();
            bottomRightEdge = CornerTreatments.createDefaultEdgeTreatment();
            bottomLeftEdge = CornerTreatments.createDefaultEdgeTreatment();
        }

        /**
         * Copies references, not objects, so the builder and source share treatment, size and edge
         * instances.
         */
        public Builder(ShapeAppearanceModel source) {
            topLeftCorner = source.topLeftCorner;
            topRightCorner = source.topRightCorner;
            bottomRightCorner = source.bottomRightCorner;
            bottomLeftCorner = source.bottomLeftCorner;
            topLeftCornerSize = source.topLeftCornerSize;
            topRightCornerSize = source.topRightCornerSize;
            bottomRightCornerSize = source.bottomRightCornerSize;
            bottomLeftCornerSize = source.bottomLeftCornerSize;
            topLeftEdge = source.topLeftEdge;
            topRightEdge = source.topRightEdge;
            bottomRightEdge = source.bottomRightEdge;
            bottomLeftEdge = source.bottomLeftEdge;
        }

        /** Returns the size carried by a rounded or cut treatment, or -1 for any other one. */
        private static float getCornerSizeFromTreatment(CornerTreatment cornerTreatment) {
            // -1 marks a treatment that carries no size. The setters then leave the current size
            // in place.
            if (cornerTreatment instanceof RoundedCornerTreatment) {
                return ((RoundedCornerTreatment) cornerTreatment).radius;
            } else if (cornerTreatment instanceof CutCornerTreatment) {
                return ((CutCornerTreatment) cornerTreatment).size;
            }
            return -1;
        }

        /** Defines the top left corner size as absolute size in pixels. */
        public Builder setTopLeftCornerSize(float topLeftCornerSize) {
            this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
            return this;
        }

        /** Defines top left corner size to be used with it's corner treatment. */
        public Builder setTopLeftCornerSize(CornerSize topLeftCornerSize) {
            this.topLeftCornerSize = topLeftCornerSize;
            return this;
        }

        /** Sets the top right corner treatment from a corner family, and its size. */
        public Builder setTopRightCorner(int cornerTreatment, CornerSize size) {
            // The treatment is set first and the size second, so the given size overrides the one
            // taken from the treatment.
            return setTopRightCorner(CornerTreatments.createCornerTreatment(cornerTreatment))
                    .setTopRightCornerSize(size);
        }

        /**
         * Sets the corner treatment for the top right corner of the shape.
         * A rounded or cut treatment also sets the corner size.
         */
        public Builder setTopRightCorner(CornerTreatment topRightCorner) {
            this.topRightCorner = topRightCorner;
            float cornerSize = getCornerSizeFromTreatment(topRightCorner);
            // Only rounded and cut treatments replace the size. Any other treatment keeps the size
            // set before.
            if (cornerSize != -1) {
                setTopRightCornerSize(cornerSize);
            }
            return this;
        }

        /** Defines the top right corner size as absolute size in pixels. */
        public Builder setTopRightCornerSize(float topRightCornerSize) {
            this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
            return this;
        }

        /** Defines top right corner size to be used with it's corner treatment. */
        public Builder setTopRightCornerSize(CornerSize topRightCornerSize) {
            this.topRightCornerSize = topRightCornerSize;
            return this;
        }

        /**
         * Each call makes a new model from the current fields, so the builder can keep being
         * changed and reused.
         */
        public ShapeAppearanceModel build() {
            return new ShapeAppearanceModel(this);
        }

        /** Defines the size of the corners as absolute size in pixels. */
        public Builder setAllCornerSizes(float cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize);
        }

        /** Defines the corner size to be used. */
        public Builder setAllCornerSizes(CornerSize cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize);
        }

        /** Sets the bottom left corner treatment from a corner family, and its size. */
        public Builder setBottomLeftCorner(int cornerTreatment, CornerSize size) {
            // Same order as for top right: the given size overrides the treatment's own.
            return setBottomLeftCorner(CornerTreatments.createCornerTreatment(cornerTreatment))
                    .setBottomLeftCornerSize(
                    size);
        }

        /**
         * Sets the corner treatment for the bottom left corner of the shape.
         * A rounded or cut treatment also sets the corner size.
         */
        public Builder setBottomLeftCorner(CornerTreatment bottomLeftCorner) {
            this.bottomLeftCorner = bottomLeftCorner;
            float cornerSize = getCornerSizeFromTreatment(bottomLeftCorner);
            if (cornerSize != -1) {
                setBottomLeftCornerSize(cornerSize);
            }
            return this;
        }

        /** Defines the bottom left corner size as absolute size in pixels. */
        public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
            this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
            return this;
        }

        /** Defines bottom left corner size to be used with it's corner treatment. */
        public Builder setBottomLeftCornerSize(CornerSize bottomLeftCornerSize) {
            this.bottomLeftCornerSize = bottomLeftCornerSize;
            return this;
        }

        /** Sets the bottom right corner treatment from a corner family, and its size. */
        public Builder setBottomRightCorner(int cornerTreatment, CornerSize size) {
            // Same order as for top right: the given size overrides the treatment's own.
            return setBottomRightCorner(CornerTreatments.createCornerTreatment(cornerTreatment))
                    .setBottomRightCornerSize(
                    size);
        }

        /**
         * Sets the corner treatment for the bottom right corner of the shape.
         * A rounded or cut treatment also sets the corner size.
         */
        public Builder setBottomRightCorner(CornerTreatment bottomRightCorner) {
            this.bottomRightCorner = bottomRightCorner;
            float cornerSize = getCornerSizeFromTreatment(bottomRightCorner);
            if (cornerSize != -1) {
                setBottomRightCornerSize(cornerSize);
            }
            return this;
        }

        /** Defines the bottom right corner size as absolute size in pixels. */
        public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
            this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
            return this;
        }


        /** Defines bottom right corner size to be used with it's corner treatment. */
        public Builder setBottomRightCornerSize(CornerSize bottomRightCornerSize) {
            this.bottomRightCornerSize = bottomRightCornerSize;
            return this;
        }

        /** Sets the top left corner treatment from a corner family, and its size. */
        public Builder setTopLeftCorner(int cornerTreatment, CornerSize size) {
            // Same order as for top right: the given size overrides the treatment's own.
            return setTopLeftCorner(CornerTreatments.createCornerTreatment(cornerTreatment))
                    .setTopLeftCornerSize(size);
        }

        /**
         * Sets the corner treatment for the top left corner of the shape.
         * A rounded or cut treatment also sets the corner size.
         */
        public Builder setTopLeftCorner(CornerTreatment topLeftCorner) {
            this.topLeftCorner = topLeftCorner;
            float cornerSize = getCornerSizeFromTreatment(topLeftCorner);
            if (cornerSize != -1) {
                setTopLeftCornerSize(cornerSize);
            }
            return this;
        }

    }

}
