/*
 * Describes how a rectangle's outline is shaped: a treatment and a size for each of the four
 * corners, and a treatment for each of the four edges. Models are made through
 * ShapeAppearanceBuilder, directly, from a style resource with an optional overlay, or from a
 * view's XML attributes that point at such styles. Reading from resources resolves a shared corner
 * family and size first and lets each corner override them. The with... methods copy a model into
 * a builder, change the sizes and build a new model, leaving the original's fields as they were.
 * isRoundRect reports whether the shape is a plain rounded rectangle for given bounds.
 */
package shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import attrs.TextStyleAttrs;

public class ShapeAppearanceModel {

    /**
     * Shared constant holding a RelativeCornerSize of 0.5.
     */
    public static final CornerSize HALF_SIZE = new RelativeCornerSize(0.5f);
    /**
     * Fields are package-private so the builder can copy them straight from a model; each is set
     * by a constructor and never reassigned in this class.
     */
    EdgeTreatment bottomEdge;
    CornerTreatment bottomLeftCorner;
    CornerSize bottomLeftCornerSize;
    CornerSize bottomRightCornerSize;
    CornerTreatment bottomRightCorner;
    EdgeTreatment leftEdge;
    EdgeTreatment rightEdge;
    EdgeTreatment topEdge;
    CornerTreatment topLeftCorner;
    CornerSize topLeftCornerSize;
    CornerSize topRightCornerSize;
    CornerTreatment topRightCorner;

    /**
     * Default shape: the treatments ShapeUtils creates without arguments for every corner and
     * edge, and absolute corner sizes of zero.
     */
    public ShapeAppearanceModel() {
        this.topLeftCorner = ShapeUtils.createCornerTreatment();
        this.topRightCorner = ShapeUtils.createCornerTreatment();
        this.bottomRightCorner = ShapeUtils.createCornerTreatment();
        this.bottomLeftCorner = ShapeUtils.createCornerTreatment();
        this.topLeftCornerSize = new AbsoluteCornerSize(0.0f);
        this.topRightCornerSize = new AbsoluteCornerSize(0.0f);
        this.bottomRightCornerSize = new AbsoluteCornerSize(0.0f);
        this.bottomLeftCornerSize = new AbsoluteCornerSize(0.0f);
        this.topEdge = ShapeUtils.createEdgeTreatment();
        this.rightEdge = ShapeUtils.createEdgeTreatment();
        this.bottomEdge = ShapeUtils.createEdgeTreatment();
        this.leftEdge = ShapeUtils.createEdgeTreatment();
    }

    /**
     * Copies the builder's references as they are, so treatments and sizes are shared between
     * builder and model, not cloned.
     */
    private ShapeAppearanceModel(ShapeAppearanceBuilder shapeAppearanceBuilder) {
        this.topLeftCorner = shapeAppearanceBuilder.topLeftCorner;
        this.topRightCorner = shapeAppearanceBuilder.topRightCorner;
        this.bottomRightCorner = shapeAppearanceBuilder.bottomRightCorner;
        this.bottomLeftCorner = shapeAppearanceBuilder.bottomLeftCorner;
        this.topLeftCornerSize = shapeAppearanceBuilder.topLeftCornerSize;
        this.topRightCornerSize = shapeAppearanceBuilder.topRightCornerSize;
        this.bottomRightCornerSize = shapeAppearanceBuilder.bottomRightCornerSize;
        this.bottomLeftCornerSize = shapeAppearanceBuilder.bottomLeftCornerSize;
        this.topEdge = shapeAppearanceBuilder.topEdge;
        this.rightEdge = shapeAppearanceBuilder.rightEdge;
        this.bottomEdge = shapeAppearanceBuilder.bottomEdge;
        this.leftEdge = shapeAppearanceBuilder.leftEdge;
    }

    public static ShapeAppearanceBuilder builder() {
        return new ShapeAppearanceBuilder();
    }

    /**
     * i is the style resource and i2 an optional overlay style, 0 meaning none; corners with no
     * size in the style fall back to an absolute size of 0.
     */
    public static ShapeAppearanceBuilder builderFromStyle(Context context, int i, int i2) {
        return builderFromStyleWithDefault(context, i, i2, 0);
    }

    private static ShapeAppearanceBuilder builderFromStyleWithDefault(Context context, int i, int i2, int i3) {
        return builderFromStyleWithSize(context, i, i2, new AbsoluteCornerSize(i3));
    }

    /**
     * The overlay wraps the base style's wrapper, so its attribute values take precedence where
     * both define one.
     */
    private static ShapeAppearanceBuilder builderFromStyleWithSize(Context context, int i, int i2, CornerSize cornerSize) {
        Context contextThemeWrapper = new ContextThemeWrapper(context, i);
        if (i2 != 0) {
            contextThemeWrapper = new ContextThemeWrapper(contextThemeWrapper, i2);
        }
        TypedArray obtainStyledAttributes = contextThemeWrapper.obtainStyledAttributes(TextStyleAttrs.SHAPE_APPEARANCE);
        try {
            // Each corner's own family attribute falls back to the shared CORNER_FAMILY, which
            // falls back to 0; sizes follow the same chain, from per-corner size to CORNER_SIZE to
            // the cornerSize argument.
            int i3 = obtainStyledAttributes.getInt(TextStyleAttrs.CORNER_FAMILY, 0);
            int i4 = obtainStyledAttributes.getInt(TextStyleAttrs.CORNER_FAMILY_TOP_LEFT, i3);
            int i5 = obtainStyledAttributes.getInt(TextStyleAttrs.CORNER_FAMILY_TOP_RIGHT, i3);
            int i6 = obtainStyledAttributes.getInt(TextStyleAttrs.CORNER_FAMILY_BOTTOM_RIGHT, i3);
            int i7 = obtainStyledAttributes.getInt(TextStyleAttrs.CORNER_FAMILY_BOTTOM_LEFT, i3);
            CornerSize readCornerSize = readCornerSize(obtainStyledAttributes, TextStyleAttrs.CORNER_SIZE, cornerSize);
            CornerSize readCornerSize2 = readCornerSize(obtainStyledAttributes, TextStyleAttrs.CORNER_SIZE_TOP_LEFT, readCornerSize);
            CornerSize readCornerSize3 = readCornerSize(obtainStyledAttributes, TextStyleAttrs.CORNER_SIZE_TOP_RIGHT, readCornerSize);
            CornerSize readCornerSize4 = readCornerSize(obtainStyledAttributes, TextStyleAttrs.CORNER_SIZE_BOTTOM_RIGHT, readCornerSize);
            // Each setXCorner(int, CornerSize) sets the treatment first and the size second, so
            // the resolved size replaces any size the treatment carried.
            return new ShapeAppearanceBuilder().setTopLeftCorner(i4, readCornerSize2).setTopRightCorner(i5, readCornerSize3).setBottomRightCorner(i6, readCornerSize4).setBottomLeftCorner(i7, readCornerSize(obtainStyledAttributes, TextStyleAttrs.CORNER_SIZE_BOTTOM_LEFT, readCornerSize));
        } finally {
            // The TypedArray is recycled in finally, after the builder has been filled, and also
            // when reading throws.
            obtainStyledAttributes.recycle();
        }
    }

    public static ShapeAppearanceBuilder builderFromAttributes(Context context, AttributeSet attrs, int i, int i2) {
        return builderFromAttributesWithDefault(context, attrs, i, i2, 0);
    }

    public static ShapeAppearanceBuilder builderFromAttributesWithDefault(Context context, AttributeSet attributeSet, int i, int i2, int i3) {
        return builderFromAttributesWithSize(context, attributeSet, i, i2, new AbsoluteCornerSize(i3));
    }

    public static ShapeAppearanceBuilder builderFromAttributesWithSize(Context context, AttributeSet attributeSet, int i, int i2, CornerSize cornerSize) {
        // Only the appearance and overlay resource ids are read here, with i as the default style
        // attribute and i2 as the default style resource; a missing id becomes 0.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, TextStyleAttrs.SHAPEABLE, i, i2);
        int resourceId = obtainStyledAttributes.getResourceId(TextStyleAttrs.SHAPEABLE_APPEARANCE, 0);
        int resourceId2 = obtainStyledAttributes.getResourceId(TextStyleAttrs.SHAPEABLE_APPEARANCE_OVERLAY, 0);
        // Recycled before delegating because only the two ids are needed from it.
        obtainStyledAttributes.recycle();
        return builderFromStyleWithSize(context, resourceId, resourceId2, cornerSize);
    }

    /**
     * Returns the fallback when the attribute is absent or holds neither a dimension nor a
     * fraction.
     */
    private static CornerSize readCornerSize(TypedArray typedArray, int i, CornerSize cornerSize) {
        TypedValue peekValue = typedArray.peekValue(i);
        if (peekValue != null) {
            int i2 = peekValue.type;
            // Type 5 is TypedValue.TYPE_DIMENSION: the value is converted to whole pixels with the
            // display metrics, so 8dp at density 2.0 gives 16.
            if (i2 == 5) {
                return new AbsoluteCornerSize(TypedValue.complexToDimensionPixelSize(peekValue.data, typedArray.getResources().getDisplayMetrics()));
            }
            // Type 6 is TypedValue.TYPE_FRACTION: getFraction(1, 1) yields the bare fraction, so
            // "50%" gives a RelativeCornerSize of 0.5.
            return i2 == 6 ? new RelativeCornerSize(peekValue.getFraction(1.0f, 1.0f)) : cornerSize;
        }
        return cornerSize;
    }

    /**
     * Maps one corner size to another; withTransformedCornerSizes applies it to each corner.
     */
    public interface CornerSizeFunction {
        CornerSize apply(CornerSize cornerSize);
    }

    /**
     * Mutable counterpart of the model; every setter returns this so calls can be chained, and
     * build() copies the current references into a new model.
     */
    public static final class ShapeAppearanceBuilder {
        private EdgeTreatment bottomEdge;
        private CornerTreatment bottomLeftCorner;
        private CornerSize bottomLeftCornerSize;
        private CornerSize bottomRightCornerSize;
        private CornerTreatment bottomRightCorner;
        private EdgeTreatment leftEdge;
        private EdgeTreatment rightEdge;
        private EdgeTreatment topEdge;
        private CornerTreatment topLeftCorner;
        private CornerSize topLeftCornerSize;
        private CornerSize topRightCornerSize;
        private CornerTreatment topRightCorner;

        public ShapeAppearanceBuilder() {
            this.topLeftCorner = ShapeUtils.createCornerTreatment();
            this.topRightCorner = ShapeUtils.createCornerTreatment();
            this.bottomRightCorner = ShapeUtils.createCornerTreatment();
            this.bottomLeftCorner = ShapeUtils.createCornerTreatment();
            this.topLeftCornerSize = new AbsoluteCornerSize(0.0f);
            this.topRightCornerSize = new AbsoluteCornerSize(0.0f);
            this.bottomRightCornerSize = new AbsoluteCornerSize(0.0f);
            this.bottomLeftCornerSize = new AbsoluteCornerSize(0.0f);
            this.topEdge = ShapeUtils.createEdgeTreatment();
            this.rightEdge = ShapeUtils.createEdgeTreatment();
            this.bottomEdge = ShapeUtils.createEdgeTreatment();
            this.leftEdge = ShapeUtils.createEdgeTreatment();
        }

        /**
         * Starts from an existing model's references, sharing the same treatment and size objects
         * with it.
         */
        public ShapeAppearanceBuilder(ShapeAppearanceModel shapeAppearanceModel) {
            this.topLeftCorner = shapeAppearanceModel.topLeftCorner;
            this.topRightCorner = shapeAppearanceModel.topRightCorner;
            this.bottomRightCorner = shapeAppearanceModel.bottomRightCorner;
            this.bottomLeftCorner = shapeAppearanceModel.bottomLeftCorner;
            this.topLeftCornerSize = shapeAppearanceModel.topLeftCornerSize;
            this.topRightCornerSize = shapeAppearanceModel.topRightCornerSize;
            this.bottomRightCornerSize = shapeAppearanceModel.bottomRightCornerSize;
            this.bottomLeftCornerSize = shapeAppearanceModel.bottomLeftCornerSize;
            this.topEdge = shapeAppearanceModel.topEdge;
            this.rightEdge = shapeAppearanceModel.rightEdge;
            this.bottomEdge = shapeAppearanceModel.bottomEdge;
            this.leftEdge = shapeAppearanceModel.leftEdge;
        }

        /**
         * Extracts the size carried by a rounded or cut treatment; -1 marks any other treatment
         * and tells the corner setters to leave the size unchanged.
         */
        private static float cornerSizeOf(CornerTreatment cornerTreatment) {
            return cornerTreatment instanceof RoundedCornerTreatment ? ((RoundedCornerTreatment) cornerTreatment).size : cornerTreatment instanceof CutCornerTreatment ? ((CutCornerTreatment) cornerTreatment).size : -1.0f;
        }

        public ShapeAppearanceBuilder setBottomLeftCornerSize(float f) {
            this.bottomLeftCornerSize = new AbsoluteCornerSize(f);
            return this;
        }

        public ShapeAppearanceBuilder setBottomLeftCornerSize(CornerSize cornerSize) {
            this.bottomLeftCornerSize = cornerSize;
            return this;
        }

        public ShapeAppearanceBuilder setBottomRightCornerSize(float f) {
            this.bottomRightCornerSize = new AbsoluteCornerSize(f);
            return this;
        }

        public ShapeAppearanceBuilder setBottomRightCornerSize(CornerSize cornerSize) {
            this.bottomRightCornerSize = cornerSize;
            return this;
        }

        /**
         * Applies one absolute size to all four corners, in the order top-left, top-right,
         * bottom-right, bottom-left.
         */
        public ShapeAppearanceBuilder setAllCornerSizes(float f) {
            return setTopLeftCornerSize(f).setTopRightCornerSize(f).setBottomRightCornerSize(f).setBottomLeftCornerSize(f);
        }

        public ShapeAppearanceBuilder setAllCornerSizes(CornerSize cornerSize) {
            return setTopLeftCornerSize(cornerSize).setTopRightCornerSize(cornerSize).setBottomRightCornerSize(cornerSize).setBottomLeftCornerSize(cornerSize);
        }

        /**
         * Creates the treatment from a family int via ShapeUtils, then sets the size, so the
         * explicit size wins over any size the treatment carried.
         */
        public ShapeAppearanceBuilder setTopRightCorner(int i, CornerSize cornerSize) {
            return setTopRightCorner(ShapeUtils.createCornerTreatment(i)).setTopRightCornerSize(cornerSize);
        }

        /**
         * When the treatment carries its own size, that value becomes the top-right corner's
         * absolute size; otherwise the previous size stays.
         */
        public ShapeAppearanceBuilder setTopRightCorner(CornerTreatment cornerTreatment) {
            this.topRightCorner = cornerTreatment;
            float cornerSizeOf = cornerSizeOf(cornerTreatment);
            if (cornerSizeOf != -1.0f) {
                setTopRightCornerSize(cornerSizeOf);
            }
            return this;
        }

        public ShapeAppearanceBuilder setTopRightCornerSize(float f) {
            this.topRightCornerSize = new AbsoluteCornerSize(f);
            return this;
        }

        public ShapeAppearanceBuilder setTopRightCornerSize(CornerSize cornerSize) {
            this.topRightCornerSize = cornerSize;
            return this;
        }

        public ShapeAppearanceBuilder setBottomRightCorner(int i, CornerSize cornerSize) {
            return setBottomRightCorner(ShapeUtils.createCornerTreatment(i)).setBottomRightCornerSize(cornerSize);
        }

        /**
         * Same rule as setTopRightCorner, applied to the bottom-right corner.
         */
        public ShapeAppearanceBuilder setBottomRightCorner(CornerTreatment cornerTreatment) {
            this.bottomRightCorner = cornerTreatment;
            float cornerSizeOf = cornerSizeOf(cornerTreatment);
            if (cornerSizeOf != -1.0f) {
                setBottomRightCornerSize(cornerSizeOf);
            }
            return this;
        }

        public ShapeAppearanceBuilder setBottomLeftCorner(int i, CornerSize cornerSize) {
            return setBottomLeftCorner(ShapeUtils.createCornerTreatment(i)).setBottomLeftCornerSize(cornerSize);
        }

        /**
         * Same rule as setTopRightCorner, applied to the bottom-left corner.
         */
        public ShapeAppearanceBuilder setBottomLeftCorner(CornerTreatment cornerTreatment) {
            this.bottomLeftCorner = cornerTreatment;
            float cornerSizeOf = cornerSizeOf(cornerTreatment);
            if (cornerSizeOf != -1.0f) {
                setBottomLeftCornerSize(cornerSizeOf);
            }
            return this;
        }

        public ShapeAppearanceBuilder setTopLeftCornerSize(float f) {
            this.topLeftCornerSize = new AbsoluteCornerSize(f);
            return this;
        }

        public ShapeAppearanceBuilder setTopLeftCornerSize(CornerSize cornerSize) {
            this.topLeftCornerSize = cornerSize;
            return this;
        }

        public ShapeAppearanceBuilder setTopLeftCorner(int i, CornerSize cornerSize) {
            return setTopLeftCorner(ShapeUtils.createCornerTreatment(i)).setTopLeftCornerSize(cornerSize);
        }

        /**
         * Same rule as setTopRightCorner, applied to the top-left corner.
         */
        public ShapeAppearanceBuilder setTopLeftCorner(CornerTreatment cornerTreatment) {
            this.topLeftCorner = cornerTreatment;
            float cornerSizeOf = cornerSizeOf(cornerTreatment);
            if (cornerSizeOf != -1.0f) {
                setTopLeftCornerSize(cornerSizeOf);
            }
            return this;
        }

        /**
         * Each call makes a new model, so one builder can produce several models.
         */
        public ShapeAppearanceModel build() {
            return new ShapeAppearanceModel(this);
        }
    }

    public EdgeTreatment getTopEdge() {
        return this.topEdge;
    }

    public EdgeTreatment getRightEdge() {
        return this.rightEdge;
    }

    public CornerTreatment getBottomLeftCorner() {
        return this.bottomLeftCorner;
    }

    public EdgeTreatment getBottomEdge() {
        return this.bottomEdge;
    }

    public CornerTreatment getBottomRightCorner() {
        return this.bottomRightCorner;
    }

    public EdgeTreatment getLeftEdge() {
        return this.leftEdge;
    }

    public CornerSize getBottomLeftCornerSize() {
        return this.bottomLeftCornerSize;
    }

    public CornerSize getBottomRightCornerSize() {
        return this.bottomRightCornerSize;
    }

    public CornerTreatment getTopLeftCorner() {
        return this.topLeftCorner;
    }

    public CornerSize getTopLeftCornerSize() {
        return this.topLeftCornerSize;
    }

    public CornerTreatment getTopRightCorner() {
        return this.topRightCorner;
    }

    public CornerSize getTopRightCornerSize() {
        return this.topRightCornerSize;
    }

    /**
     * True only when all four edges are exactly the base EdgeTreatment class (a subclass fails the
     * getClass check), all four corner sizes resolve to the same value for rectF, and all four
     * corners are RoundedCornerTreatment or a subclass of it.
     */
    public boolean isRoundRect(RectF rectF) {
        boolean z = this.leftEdge.getClass().equals(EdgeTreatment.class) && this.rightEdge.getClass().equals(EdgeTreatment.class) && this.topEdge.getClass().equals(EdgeTreatment.class) && this.bottomEdge.getClass().equals(EdgeTreatment.class);
        // Relative sizes resolve against rectF, so the answer can differ between bounds; the other
        // three sizes are compared with the top-left value by exact float equality.
        float cornerSize = this.topLeftCornerSize.getCornerSize(rectF);
        boolean z2 = this.topRightCornerSize.getCornerSize(rectF) == cornerSize && this.bottomLeftCornerSize.getCornerSize(rectF) == cornerSize && this.bottomRightCornerSize.getCornerSize(rectF) == cornerSize;
        boolean z3 = this.topRightCorner instanceof RoundedCornerTreatment;
        boolean z4 = z3 && (this.topLeftCorner instanceof RoundedCornerTreatment);
        return z4 && (this.bottomRightCorner instanceof RoundedCornerTreatment) && (this.bottomLeftCorner instanceof RoundedCornerTreatment) && z && z2 && z4;
    }

    public ShapeAppearanceBuilder toBuilder() {
        return new ShapeAppearanceBuilder(this);
    }

    /**
     * Returns a new model with every corner set to the absolute size f; treatments and edges stay
     * the same objects.
     */
    public ShapeAppearanceModel withCornerSize(float f) {
        return toBuilder().setAllCornerSizes(f).build();
    }

    public ShapeAppearanceModel withCornerSize(CornerSize cornerSize) {
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    /**
     * Applies the function to each current size, in the order top-left, top-right, bottom-left,
     * bottom-right, and builds a new model from the results; treatments and edges are kept.
     */
    public ShapeAppearanceModel withTransformedCornerSizes(CornerSizeFunction cornerSizeFunction) {
        return toBuilder().setTopLeftCornerSize(cornerSizeFunction.apply(getTopLeftCornerSize())).setTopRightCornerSize(cornerSizeFunction.apply(getTopRightCornerSize())).setBottomLeftCornerSize(cornerSizeFunction.apply(getBottomLeftCornerSize())).setBottomRightCornerSize(cornerSizeFunction.apply(getBottomRightCornerSize())).build();
    }
}
