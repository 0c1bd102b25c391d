/*
 * Inflates a sketch toolbox of three button panels (line style, arrow or mark, shape) and keeps
 * the tool they pick in shared fields: drawer, mode, lineStyle and fontSize. Each button's
 * listener sets those fields, makes that button the only selected one in its panel, stores its id
 * through NewSketchActivity, and then calls performClick on the toolbox itself, so anything
 * listening to the toolbox can read the new tool through the getters. refreshView picks which
 * panel is shown from a Type and replays a click on that panel's selected button, or its first
 * one, so the fields match the visible panel. Every button gets a state-list background that adds
 * an outline when the button is selected or pressed.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.activities.sketch.CanvasView;
import com.renvorio.powereqmobile.android.R;

public class SketchToolbox extends RelativeLayout {

    /**
     * Panel container ids; refreshView shows the one matching the requested Type and hides the
     * rest.
     */
    private static int[] toolboxIds = new int[]{R.id.line_style_toolbox, R.id.arrow_toolbox, R.id.shape_toolbox};

    /**
     * Each ids array is indexed in parallel with its drawables array: button i gets drawable i, so
     * a drawables array shorter than its ids array throws during setup.
     */
    private static int[] lineStyleIds = new int[]{R.id.line_buton, R.id.dash_buton};
    private static int[] lineStyleDrawables = new int[]{R.drawable.vertcical_line, R.drawable.vertcical_dash_line};

    /**
     * Order matters: index 0 is the fallback button refreshView selects when none in the panel is
     * selected.
     */
    private static int[] arrowIds = new int[]{
            R.id.arrow_tool_buton,
            R.id.checkmark_tool_buton,
            R.id.x_tool_buton,
            R.id.question_mark_tool_buton,
            R.id.paint_brush_tool_buton,
            R.id.dent_mark_tool_buton,
            R.id.scratch_mark_tool_buton,};

    private static int[] arrowDrawables = new int[]{
            R.drawable.s_arrow,
            R.drawable.s_mark,
            R.drawable.s_x,
            R.drawable.s_question,
            R.drawable.s_pb,
            R.drawable.s_dent,
            R.drawable.s_scratch,};

    private static int[] textToolIds = new int[]{R.id.small_font_buton, R.id.large_font_buton};
    private static int[] textToolDrawables = new int[]{R.drawable.s_text_small, R.drawable.s_text};

    private static int[] shapeIds = new int[]{R.id.square_buton, R.id.circle_button, R.id.triangle_button, R.id.straight_line_button};
    private static int[] shapeDrawables = new int[]{
            R.drawable.s_square, R.drawable.s_circle,
            R.drawable.s_triangle, R.drawable.s_line};

    /**
     * Last button clicked in any panel; stays null until the first click.
     */
    private View currentToolboxItem = null;

    public enum Type {NONE, ARROW, SHAPE, PENCIL}

    private SketchToolbox.Type type = SketchToolbox.Type.ARROW;
    private CanvasView.Drawer drawer = CanvasView.Drawer.PEN;
    private CanvasView.Mode mode;
    private CanvasView.LineStyle lineStyle = CanvasView.LineStyle.LINE;
    /**
     * Placeholder only; buildView overwrites it with the small font dimension.
     */
    private float fontSize = 12.0f;

    public SketchToolbox(Context context) {
        super(context);
        buildView();
    }

    public SketchToolbox(Context context, AttributeSet attrs) {
        super(context,attrs);
        buildView();
    }

    public SketchToolbox(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        buildView();
    }

    /**
     * Type is stored before buildView, but buildView does not read it, so the visible panel is
     * whatever the layout defines until refreshView runs.
     */
    public SketchToolbox(Context context, Type type) {
        super(context);
        this.type = type;
        buildView();
    }

    /**
     * The layout must be inflated before the setup methods run, because they find their buttons
     * with findViewById on the inflated children.
     */
    public void buildView() {
        // Every constructor passes through here, so each toolbox starts with the small font, DRAW
        // mode and the PEN drawer whatever the field initializers say.
        fontSize = getResources().getDimension(R.dimen.sketch_font_size_small);
        mode = CanvasView.Mode.DRAW;
        drawer = CanvasView.Drawer.PEN;

        LayoutInflater mInflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the layout's views become direct children of this toolbox.
        mInflater.inflate(R.layout.new_sketch_toolbox,this,true);

        setupLineStyleToolbox();
        setupArrowToolbox();
        setupShapeToolbox();

        this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    /**
     * Example: with ARROW, arrow_toolbox is shown and the other panels are hidden; if the
     * checkmark button is selected, clicking it again sets mode DRAW and drawer CHECK_MARK. With
     * NONE, every panel and the toolbox are hidden and the tool fields are left unchanged.
     */
    public void refreshView(SketchToolbox.Type type) {
        this.type = type;

        int[] toolItems = null;
        int exposedToolItemsID = 0;
        int viewVisibility = View.VISIBLE;
        if(type == SketchToolbox.Type.PENCIL) {
            exposedToolItemsID = R.id.line_style_toolbox;
            toolItems = lineStyleIds;
        } else if(type == SketchToolbox.Type.ARROW) {
            exposedToolItemsID = R.id.arrow_toolbox;
            toolItems = arrowIds;
        } else if(type == SketchToolbox.Type.SHAPE) {
            exposedToolItemsID = R.id.shape_toolbox;
            toolItems = shapeIds;
        } else {
            exposedToolItemsID = 0;
            toolItems = null;
            viewVisibility = View.GONE;
        }
        
        // For NONE the exposed id is 0, which matches no panel id, so every panel is set GONE.
        for(int i = 0; i < toolboxIds.length; i++) {
            View toolboxView = findViewById(toolboxIds[i]);
            if(toolboxIds[i] == exposedToolItemsID) {
                toolboxView.setVisibility(View.VISIBLE);
            }else {
                toolboxView.setVisibility(View.GONE);
            }
        }
        
        // The tool fields are shared by all panels, so the click is replayed to overwrite them.
        // Without it, switching from SHAPE with drawer CIRCLE to PENCIL would keep CIRCLE.
        if(toolItems != null) {
            boolean selectItem = false;
            for(int i = 0; i < toolItems.length; i++) {
                selectItem = findViewById(toolItems[i]).isSelected();
                if(selectItem) {
                    findViewById(toolItems[i]).performClick();
                    break;
                }
            }

            // No button in the panel was selected, so the first one is selected and clicked to
            // give the panel a defined tool.
            if(!selectItem) {
                findViewById(toolItems[0]).setSelected(true);
                findViewById(toolItems[0]).performClick();
            }
        }

        this.setVisibility(viewVisibility);
    }

    /**
     * Line style buttons always use the PEN drawer and differ only in lineStyle.
     */
    private void setupLineStyleToolbox() {
        for(int i = 0; i < lineStyleIds.length; i++) {
            Button toolItem = (Button) findViewById(lineStyleIds[i]);
            if(toolItem != null) {
                toolItem.setBackground(getToolItemDrawable(lineStyleDrawables[i]));
                toolItem.setSelected(false);
                toolItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every panel saves under the same key, so only the last id clicked in any
                        // panel is kept.
                        NewSketchActivity.saveSketchToolboxItem(getContext(), "sketch subtoolbox", v.getId());
                        mode = CanvasView.Mode.DRAW;
                        if(v.getId() == R.id.line_buton) {
                            drawer = CanvasView.Drawer.PEN;
                            lineStyle = CanvasView.LineStyle.LINE;
                        }else if(v.getId() == R.id.dash_buton) {
                            drawer = CanvasView.Drawer.PEN;
                            lineStyle = CanvasView.LineStyle.DASH;
                        }
                        // The other buttons are cleared before v is selected, so at most one line
                        // style button is selected at a time.
                        for(int i = 0; i < lineStyleIds.length; i++) {
                            Button toolItem = (Button) findViewById(lineStyleIds[i]);
                            toolItem.setSelected(false);
                        }

                        v.setSelected(true);

                        currentToolboxItem = v;

                        // This clicks the toolbox, not the button, which tells the toolbox's own
                        // click listeners that the tool changed.
                        performClick();
                    }
                });
            }

            // A button starts selected only when the stored id equals its own. Because the key is
            // shared, an id saved from another panel selects nothing here.
            if(NewSketchActivity.getSketchToolboxItem(getContext(), "sketch subtoolbox", lineStyleIds[0]) == lineStyleIds[i]) {
                toolItem.setSelected(true);
            }
        }
    }

    /**
     * Arrow, check mark and X use DRAW mode; question mark, paint brush, dent and scratch switch
     * to BITMAP mode.
     */
    private void setupArrowToolbox() {
        for(int i = 0; i < arrowIds.length; i++) {
            Button toolItem = (Button) findViewById(arrowIds[i]);
            if(toolItem != null) {
                toolItem.setBackground(getToolItemDrawable(arrowDrawables[i]));
                toolItem.setSelected(false);
                toolItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewSketchActivity.saveSketchToolboxItem(getContext(), "sketch subtoolbox", v.getId());
                        if(v.getId() == R.id.arrow_tool_buton) {
                            mode = CanvasView.Mode.DRAW;
                            drawer = CanvasView.Drawer.ARROW;
                        }else if(v.getId() == R.id.checkmark_tool_buton) {
                            mode = CanvasView.Mode.DRAW;
                            drawer = CanvasView.Drawer.CHECK_MARK;
                        }else if(v.getId() == R.id.x_tool_buton) {
                            mode = CanvasView.Mode.DRAW;
                            drawer = CanvasView.Drawer.X_TOOL;
                        }else if(v.getId() == R.id.question_mark_tool_buton) {
                            mode = CanvasView.Mode.BITMAP;
                            drawer = CanvasView.Drawer.QUESTION_MARK;
                        }else if(v.getId() == R.id.paint_brush_tool_buton) {
                            mode = CanvasView.Mode.BITMAP;
                            drawer = CanvasView.Drawer.PAINT_BRUSH;
                        }else if(v.getId() == R.id.dent_mark_tool_buton) {
                            mode = CanvasView.Mode.BITMAP;
                            drawer = CanvasView.Drawer.DENT_MARK;
                        }else if(v.getId() == R.id.scratch_mark_tool_buton) {
                            mode = CanvasView.Mode.BITMAP;
                            drawer = CanvasView.Drawer.SCRATCH_MARK;
                        }
                        for(int i = 0; i < arrowIds.length; i++) {
                            Button toolItem = (Button) findViewById(arrowIds[i]);
                            toolItem.setSelected(false);
                        }

                        v.setSelected(true);

                        currentToolboxItem = v;

                        performClick();
                    }
                });
            }

            if(NewSketchActivity.getSketchToolboxItem(getContext(), "sketch subtoolbox", arrowIds[0]) == arrowIds[i]) {
                toolItem.setSelected(true);
            }
        }
    }

    /**
     * Text buttons set TEXT mode and a font size from a dimension resource. They leave drawer
     * untouched and save no id.
     */
    private void setupTextToolbox() {
        for(int i = 0; i < textToolIds.length; i++) {
            Button toolItem = (Button) findViewById(textToolIds[i]);
            if(toolItem != null) {
                toolItem.setBackground(getToolItemDrawable(textToolDrawables[i]));
                toolItem.setSelected(false);
                toolItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getId() == R.id.small_font_buton) {
                            mode = CanvasView.Mode.TEXT;
                            fontSize = getResources().getDimension(R.dimen.sketch_font_size_small);
                        }else if(v.getId() == R.id.large_font_buton) {
                            mode = CanvasView.Mode.TEXT;
                            fontSize = getResources().getDimension(R.dimen.sketch_font_size_large);
                        }
                        for(int i = 0; i < textToolIds.length; i++) {
                            Button toolItem = (Button) findViewById(textToolIds[i]);
                            toolItem.setSelected(false);
                        }

                        v.setSelected(true);

                        currentToolboxItem = v;

                        performClick();
                    }
                });
            }
        }

    }

    /**
     * Unlike the other panels, buttons here are not cleared before the saved id is checked, so any
     * selection they already have is kept. Every shape uses DRAW mode.
     */
    private void setupShapeToolbox() {
        for(int i = 0; i < shapeIds.length; i++) {
            Button toolItem = (Button) findViewById(shapeIds[i]);
            if(toolItem != null) {
                toolItem.setBackground(getToolItemDrawable(shapeDrawables[i]));
                toolItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewSketchActivity.saveSketchToolboxItem(getContext(), "sketch subtoolbox", v.getId());
                        if(v.getId() == R.id.square_buton) {
                            mode = CanvasView.Mode.DRAW;
                            drawer = CanvasView.Drawer.RECTANGLE;
                        }else if(v.getId() == R.id.circle_button) {
                            mode = CanvasView.Mode.DRAW;
                            drawer = CanvasView.Drawer.CIRCLE;
                        }else if(v.getId() == R.id.triangle_button) {
                            mode = CanvasView.Mode.DRAW;
                            drawer = CanvasView.Drawer.TRIANGLE;
                        }else if(v.getId() == R.id.straight_line_button) {
                            mode = CanvasView.Mode.DRAW;
                            drawer = CanvasView.Drawer.LINE;
                        }
                        for(int i = 0; i < shapeIds.length; i++) {
                            Button toolItem = (Button) findViewById(shapeIds[i]);
                            toolItem.setSelected(false);
                        }

                        v.setSelected(true);
                        currentToolboxItem = v;
                        performClick();
                    }
                });
            }

            if(NewSketchActivity.getSketchToolboxItem(getContext(), "sketch subtoolbox", shapeIds[0]) == shapeIds[i]) {
                toolItem.setSelected(true);
            }
        }
    }

    /**
     * Builds a StateListDrawable. When the button is selected or pressed it shows the image with a
     * 5-pixel outline in the pressed color; in any other state it shows the plain image.
     */
    private Drawable getToolItemDrawable(int btnDrawable) {

        // Inside this Shape, getWidth and getHeight are the Shape's own, which ShapeDrawable sets
        // to its bounds on resize, so the rectangle traces the button's edge.
        Shape overlaidRect = new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5f);
                paint.setColor(getContext().getResources().getColor(R.color.new_style_button_pressed_color));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
        };

        Drawable btnDrable = getResources().getDrawable(btnDrawable);

        LayerDrawable ld = new LayerDrawable(new Drawable[] { btnDrable });

        LayerDrawable btnDrable2 = new LayerDrawable(new Drawable[] {getResources().getDrawable(btnDrawable), new ShapeDrawable(overlaidRect)});
        StateListDrawable listDraw = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the empty state set must be
        // added last as the fallback.
        listDraw.addState(new int[]{android.R.attr.state_selected}, btnDrable2);
        listDraw.addState(new int[]{android.R.attr.state_pressed}, btnDrable2);
        listDraw.addState(new int[]{}, ld);

        return listDraw;
    }

    public void reset() {
        ((Button)this.findViewById(lineStyleIds[0])).performClick();
        ((Button)this.findViewById(arrowIds[0])).performClick();
        ((Button)this.findViewById(shapeIds[0])).performClick();
    }

    /**
     * Reports the Type last passed to a constructor, refreshView or setType.
     */
    public SketchToolbox.Type getType() {
        return type;
    }

    /**
     * Only stores the value; call refreshView to change which panel is visible.
     */
    public void setType(SketchToolbox.Type type) {
        this.type = type;
    }

    /**
     * Holds the drawer chosen by the last button click or setDrawer. It is current by the time the
     * toolbox's own click listeners run.
     */
    public CanvasView.Drawer getDrawer() {
        return drawer;
    }

    public void setDrawer(CanvasView.Drawer drawer) {
        this.drawer = drawer;
    }

    public CanvasView.Mode getMode() {
        return mode;
    }

    /**
     * The setters change only the fields; button selection is left as it is, so a later replayed
     * click can overwrite the value.
     */
    public void setMode(CanvasView.Mode mode) {
        this.mode = mode;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Returns null until some button has been clicked.
     */
    public View getCurrentToolboxItem() {
        return currentToolboxItem;
    }

    public void setCurrentToolboxItem(View currentToolboxItem) {
        this.currentToolboxItem = currentToolboxItem;
    }

    public CanvasView.LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(CanvasView.LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }
}
