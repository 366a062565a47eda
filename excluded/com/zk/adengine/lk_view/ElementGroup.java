/*
 * Builds one node of a scene tree from XML and holds its position, size, alpha, rotation and
 * visibility. parseElement reads the node's attributes into Property objects. It then passes each
 * child start tag through the parsers map to a handler that parses the child, registers named
 * children in engineUtil.elements and links them to this group. Absolute position, rotation, alpha
 * and visibility are computed on demand by walking up the parent chain. Property changes and extra
 * transforms are pushed to listeners as onGroupChanged calls, and child groups relay them further
 * down the tree.
 */
package com.zk.adengine.lk_view;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import unnamed.AlphaAnimation;
import unnamed.Animation;
import unnamed.ButtonElement;
import unnamed.Callback;
import unnamed.CommandReceiver;
import unnamed.EngineUtil;
import unnamed.GroupMember;
import unnamed.PositionAnimation;
import unnamed.Property;
import unnamed.RotationAnimation;
import unnamed.SliderElement;

/**
 * Most getters and bindProperties dereference Property fields that are created only in
 * parseElement, so parseElement must run before the group is queried; isClipped is the one getter
 * that tolerates a null clip.
 */
public class ElementGroup implements Property.ChangeListener, GroupMember, CommandReceiver {
    protected EngineUtil engineUtil;
    /**
     * Members notified of changes to this group; setParent adds child groups here, and
     * onGroupChanged, onPropertyChanged and onCommand forward to the entries.
     */
    protected ArrayList<GroupMember> listeners;
    /**
     * Opaque value handed on to children during parsing; this group never reads it itself.
     */
    protected Object tag;
    /**
     * When layered is 1, images without an xfermode are collected here instead of being linked to
     * the group; see parseImage.
     */
    protected ArrayList<ImageElement> images;
    protected String name;

    protected Property x, y, width, height, alpha, visibility, clip;
    private Property rotation, rotationX, rotationY;
    /**
     * The extra values are runtime adjustments added on top of the parsed properties, except
     * extraAlpha, which multiplies. active is a plain multiplier in getVisibility.
     */
    private float extraX, extraAlpha, extraRotation, extraRotationX, extraRotationY, active;
    protected float extraY;
    /**
     * Added into getX and getAbsoluteY alongside extraX and extraY; set through setOffset.
     */
    private float offsetX, offsetY;
    private ElementGroup parent;
    /**
     * Maps a child tag name to its handler; built by initParsers, which is protected and so can be
     * overridden to add or replace tags.
     */
    protected HashMap<String, Callback<XmlPullParser, Void>> parsers;
    private ArrayList<Animation> animations;
    /**
     * Sliders follow this group's visibility and buttons follow its position; sliders are filled
     * during parsing, buttons only through addButton.
     */
    private ArrayList<SliderElement> sliders;
    private ArrayList<ButtonElement> buttons;
    private Property layered;

    public ElementGroup(EngineUtil engineUtil) {
        this.engineUtil = engineUtil;
        listeners = new ArrayList<>();
        // 255 keeps extraAlpha neutral in getAlpha until setExtraAlpha is called.
        extraAlpha = 255;
        this.animations = new ArrayList<>();
        sliders = new ArrayList<>();
        buttons = new ArrayList<>();
        images = new ArrayList<>();
        // The handler map must exist before parseElement meets its first child tag.
        initParsers();
    }

    private void parseAlphaAnimation(XmlPullParser parser) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(this);
        // Only an animation that parses successfully is registered with the engine and kept for
        // start, stop and reset.
        if (alphaAnimation.parse(parser)) {
            engineUtil.registerAnimation(alphaAnimation);
            animations.add(alphaAnimation);
        }
    }

    private void parseButton(XmlPullParser parser) {
        ButtonElement button = new ButtonElement(engineUtil);
        // Unlike other elements, a button is attached to the group before it parses; it joins the
        // engine's touch list but is not added to buttons here.
        button.setGroup(this);
        if (button.parse(parser, "Button")) {
            engineUtil.touchElements.add(button);
            if (button.getName() != null) {
                engineUtil.elements.put(button.getName(), button);
            }
        }
    }

    private void addImage(ImageElement image) {
        // Gives a linked image the same tag, parent link and name lookup as other child elements.
        image.setTag(tag);
        image.setParentGroup(this);
        if (image.getName() != null) {
            engineUtil.elements.put(image.getName(), image);
        }
    }

    private void parseRotationAnimation(XmlPullParser parser) {
        RotationAnimation rotationAnimation = new RotationAnimation(this);
        if (rotationAnimation.parse(parser)) {
            engineUtil.registerAnimation(rotationAnimation);
            animations.add(rotationAnimation);
        }

    }

    private void parseSlider(XmlPullParser parser) {
        SliderElement slider = new SliderElement(engineUtil);
        // Sliders are also kept locally, so onPropertyChanged can show or hide them together with
        // the group.
        if (slider.parse(parser, "Slider")) {
            engineUtil.touchElements.add(slider);
            if (slider.getName() != null) {
                engineUtil.elements.put(slider.getName(), slider);
            }

            sliders.add(slider);
        }
    }

    private void parseGroup(XmlPullParser parser) {
        ElementGroup elementGroup = new ElementGroup(engineUtil);
        // The tag is set before parsing so the nested group can pass it to its own children; the
        // parent link and listener registration follow only on success.
        elementGroup.setTag(tag);
        if (elementGroup.parseElement(parser, "Group")) {
            elementGroup.setParent(this);
            if (elementGroup.getName() != null) {
                engineUtil.elements.put(elementGroup.getName(), elementGroup);
            }
        }
    }

    private void parseFrame(XmlPullParser parser) {
        FrameElement frameElement = new FrameElement(engineUtil);
        // Tag, parent link and name registration happen only after a successful parse.
        if (frameElement.parse(parser, "Frame")) {
            frameElement.setTag(tag);
            frameElement.setParentGroup(this);
            if (frameElement.getName() != null) {
                engineUtil.elements.put(frameElement.getName(), frameElement);
            }
        }
    }

    private void parseImage(XmlPullParser parser) {
        ImageElement imageElement = new ImageElement(engineUtil);
        if (imageElement.parse(parser, "Image")) {
            // layered already exists because parseElement creates it before reading children. With
            // layered at its default 0, or when the image has an xfermode, the image is linked
            // normally. Otherwise it only goes into images, with no tag, parent or name
            // registration.
            if (layered.getValue() != 1 || !TextUtils.isEmpty(imageElement.getXfermode())) {
                addImage(imageElement);
            } else {
                addToImages(imageElement);
            }
        }
    }

    private void parseText(XmlPullParser parser) {
        TextElement textElement = new TextElement(engineUtil);
        if (textElement.parse(parser, "Text")) {
            textElement.setTag(tag);
            textElement.setParentGroup(this);
            if (textElement.getName() != null) {
                engineUtil.elements.put(textElement.getName(), textElement);
            }
        }
    }

    private void parsePositionAnimation(XmlPullParser parser) {
        PositionAnimation positionAnimation = new PositionAnimation(this);
        if (positionAnimation.parse(parser)) {
            engineUtil.registerAnimation(positionAnimation);
            animations.add(positionAnimation);
        }
    }

    private void parseImageNumber(XmlPullParser parser) {
        ImageNumberElement imageNumber = new ImageNumberElement(engineUtil);
        if (imageNumber.parse(parser, "ImageNumber")) {
            imageNumber.setTag(tag);
            imageNumber.setParentGroup(this);
            if (imageNumber.getName() != null) {
                engineUtil.elements.put(imageNumber.getName(), imageNumber);
            }
        }
    }

    private void addToImages(ImageElement imageElement) {
        images.add(imageElement);
    }

    public void addListener(GroupMember listener) {
        listeners.add(listener);
    }

    @Override
    public void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
        // Offsets move every descendant, so listeners get both x and y, and buttons recompute
        // their positions directly.
        for (GroupMember listener : listeners) {
            listener.onGroupChanged("x");
            listener.onGroupChanged("y");
        }
        for (ButtonElement button : buttons) {
            button.updatePosition();
        }
    }

    public float getHeight() {
        return height.getValue();
    }

    /**
     * Sums y, offsetY and extraY up the parent chain; for example, a parent y of 100 and a child y
     * of 20 with no offsets gives 120.
     */
    public float getAbsoluteY() {
        float py = 0;
        if (parent != null) {
            py = parent.getAbsoluteY();
        }
        return py + y.getValue() + offsetY + extraY;
    }

    @Override
    public void resetAnimations() {
        for (Animation animation : animations) {
            animation.reset();
        }
    }

    @Override
    public void onAnimationCommand(String command) {
        // Any other command is ignored.
        if (command.equals("play")) startAnimations();
        else if (command.equals("stop")) stopAnimations();
    }

    @Override
    public void onGroupChanged(String name) {
        // Relays a parent's change to this group's own listeners, so a change cascades down
        // through nested groups.
        for (GroupMember listener : listeners) listener.onGroupChanged(name);
    }

    @Override
    public void startAnimations() {
        for (Animation animation : animations) {
            animation.start();
        }
    }

    @Override
    public void changeVisibility(String visibility) {
        // && binds tighter than ||, so the first test means "true", or "toggle" from any value
        // other than 1; the second catches "false" and "toggle" from 1. Other strings leave
        // visibility unchanged, and only this group's own value is tested, not the inherited one.
        if (visibility.equals("true") || visibility.equals("toggle") && this.visibility.getValue() != 1) this.visibility.setValue(1);
        else if (visibility.equals("false") || visibility.equals("toggle")) this.visibility.setValue(0);
    }

    @Override
    public void stopAnimations() {
        for (Animation animation : animations) {
            animation.stop();
        }
    }

    @Override
    public void onCommand(String value) {
        // Only listeners that also implement CommandReceiver get the command; the others are
        // skipped.
        for (GroupMember listener : listeners) {
            if (listener instanceof CommandReceiver) {
                ((CommandReceiver) listener).onCommand(value);
            }
        }
    }

    @Override
    public EngineUtil getEngineUtil() {
        return engineUtil;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onPropertyChanged(String name, float v) {
        // Every bound property change reaches listeners under its own name, so they can refresh
        // the matching inherited value.
        for (GroupMember listener : listeners) listener.onGroupChanged(name);
		if (name.equals("x") || name.equals("y")) {
			for (ButtonElement button : buttons) {
				button.updatePosition();
			}
		}
        if (name.equals("visibility")) {
            // getVisibility includes parent visibility and active, so animations stop when an
            // ancestor is hidden, even if this group's own value is 1.
            if (getVisibility() != 0) {
                startAnimations();
                for (SliderElement slider : sliders) {
                    slider.changeVisibility("true");
                }
            } else {
                stopAnimations();
                for (SliderElement slider : sliders) {
                    slider.changeVisibility("false");
                }
            }
            // Publishes the inherited visibility as a float string such as "1.0" or "0.0" under
            // name.visibility; an unnamed group publishes nothing.
            if (this.name != null)
                engineUtil.setVariable(this.name + ".visibility", getVisibility() + "");
        }
    }

    @Override
    public void setExtraScale(float scaleX, float scaleY) {
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public ArrayList<ImageElement> getImages() {
        return images;
    }

    public float getRotation() {
        float grot = 0;
        if (parent != null) {
            grot = parent.getRotation();
        }
        return grot + rotation.getValue() + extraRotation;
    }

    public float getX() {
        // Like getAbsoluteY, adds this group's value to every ancestor's; getWidth and getHeight,
        // by contrast, are not inherited.
        float px = 0;
        if (parent != null) {
            px = parent.getX();
        }
        return px + x.getValue() + offsetX + extraX;
    }

    public ArrayList<GroupMember> getListeners() {
        return listeners;
    }

    /**
     * Each handler is called with the parser positioned on that child's start tag and parses the
     * child in place.
     */
    protected void initParsers() {
        parsers = new HashMap<>();
        parsers.put("Image", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parseImage(parser);
                return null;
            }
        });
        parsers.put("Frame", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parseFrame(parser);
                return null;
            }
        });
        parsers.put("Text", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parseText(parser);
                return null;
            }
        });
        parsers.put("ImageNumber", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parseImageNumber(parser);
                return null;
            }
        });
        parsers.put("Slider", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parseSlider(parser);
                return null;
            }
        });
        parsers.put("Button", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parseButton(parser);
                return null;
            }
        });
        parsers.put("Group", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parseGroup(parser);
                return null;
            }
        });
        parsers.put("PositionAnimation", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parsePositionAnimation(parser);
                return null;
            }
        });
        parsers.put("AlphaAnimation", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parseAlphaAnimation(parser);
                return null;
            }
        });
        parsers.put("RotationAnimation", new Callback<XmlPullParser, Void>() {
            @Override
            public Void call(XmlPullParser parser) {
                parseRotationAnimation(parser);
                return null;
            }
        });
    }

    public boolean parseElement(XmlPullParser parser, String element) {
        try {
            name = parser.getAttributeValue(null, "name");
            x = new Property(engineUtil, "x", parser.getAttributeValue(null, "x"), 0, null, true);
            y = new Property(engineUtil, "y", parser.getAttributeValue(null, "y"), 0, null, true);
            String attribute = parser.getAttributeValue(null, "w");
            // The short attribute name wins, and the long one is read only when the short one is
            // absent. Defaults are 0 for geometry, rotation, layered and clip, 255 for alpha, and
            // 1 for visibility and active.
            if (attribute == null) attribute = parser.getAttributeValue(null, "width");
            width = new Property(engineUtil, "width", attribute, 0, null, true);
            attribute = parser.getAttributeValue(null, "h");
            if (attribute == null) attribute = parser.getAttributeValue(null, "height");
            height = new Property(engineUtil, "height", attribute, 0, null, true);

            alpha = new Property(engineUtil, "alpha", parser.getAttributeValue(null, "alpha"), 255, null, false);
            attribute = parser.getAttributeValue(null, "rotation");
            if (attribute == null) attribute = parser.getAttributeValue(null, "angle");
            rotation = new Property(engineUtil, "rotation", attribute, 0, null, false);
            rotationX = new Property(engineUtil, "rotationX", parser.getAttributeValue(null, "rotationX"), 0, null, false);
            rotationY = new Property(engineUtil, "rotationY", parser.getAttributeValue(null, "rotationY"), 0, null, false);
            // active is read once as a plain float here; later changes come only through
            // setActive.
            active = new Property(engineUtil, "active", parser.getAttributeValue(null, "active"), 1, null, false).getValue();
            visibility = new Property(engineUtil, "visibility", parser.getAttributeValue(null, "visibility"), 1, null, false);

            layered = new Property(engineUtil, "layered", parser.getAttributeValue(null, "layered"), 0, null, false);
            clip = new Property(engineUtil, "clip", parser.getAttributeValue(null, "clip"), 0, null, false);

            // Reads events until this element's own end tag. A nested Group's parseElement
            // consumes events up to its own Group end tag, so a matching name seen here closes
            // this element.
            while (true) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.END_DOCUMENT:
                        // Reaching the document end before the closing tag leaves the element
                        // incomplete, with its properties unbound.
                        return false;
                    case XmlPullParser.START_TAG:
                        Callback<XmlPullParser, Void> parseFunction = parsers.get(parser.getName());
                        // Tags without a handler are skipped, but their children still arrive as
                        // events and are dispatched if known.
                        if (parseFunction != null) parseFunction.call(parser);
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals(element)) {
                            // Listeners are attached only after all children are parsed, so values
                            // set during parsing raise no change events.
                            bindProperties();
                            return true;
                        }
                        break;
                }
            }
        } catch (Throwable e) {
            // Any parse failure is logged and reported as false, leaving the group partly built.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * layered and clip are not bound, so changes to them raise no events.
     */
    public void bindProperties() {
        x.setListener(this);
        y.setListener(this);
        width.setListener(this);
        height.setListener(this);
        alpha.setListener(this);
        rotation.setListener(this);
        rotationX.setListener(this);
        rotationY.setListener(this);
        visibility.setListener(this);
    }

    public float getAlpha() {
        float a = 1;
        if(parent != null) {
            a = parent.getAlpha() / 255f;
        }
        // The parent's alpha is scaled to 0..1 and multiplied in, then rounded by adding 0.5 and
        // truncating. For example, a parent at 128 with the child's alpha and extraAlpha both 255
        // gives 128/255 × 255 × 255 / 255 + 0.5 = 128.5, which becomes 128.
        return (int) (a * alpha.getValue() * extraAlpha / 255 + 0.5f);
    }

    public boolean isClipped() {
        return clip != null && clip.getValue() == 1;
    }

    public float getRotationY() {
        float gry = 0;
        if(parent != null) {
            gry = parent.getRotationY();
        }
        return gry + rotationY.getValue() + extraRotationY;
    }

    public void addButton(ButtonElement button) {
        buttons.add(button);
    }

    public float getRotationX() {
        float grx = 0;
        if(parent != null) {
            grx = parent.getRotationX();
        }
        return grx + rotationX.getValue() + extraRotationX;
    }

    public float getVisibility() {
        float v = 1;
        if (parent != null) {
            v = parent.getVisibility();
        }
        // A product over the chain, so a zero visibility or active at any level hides the group;
        // for example, parent 1, own 1 and active 0 give 0.
        return v * visibility.getValue() * active;
    }

    public float getWidth() {
        return width.getValue();
    }

    public void setParent(ElementGroup parent) {
        // Registering as a listener makes this group receive the parent's onGroupChanged and
        // onCommand calls.
        this.parent = parent;
        parent.addListener(this);
    }

    @Override
    public void setExtraPosition(float extraX, float extraY) {
        this.extraX = extraX;
        this.extraY = extraY;
        for (GroupMember listener : listeners) {
            listener.onGroupChanged("x");
            listener.onGroupChanged("y");
        }
        for (ButtonElement button : buttons) {
            button.updatePosition();
        }
    }

    @Override
    public void setActive(float active) {
        this.active = active;
        // Routing through onPropertyChanged reuses the visibility path, so animations, sliders and
        // the published variable follow the new active value; the value argument is not read
        // there.
        onPropertyChanged("visibility", 0);
    }

    @Override
    public void setExtraAlpha(float extraAlpha) {
        this.extraAlpha = extraAlpha;
        // extraAlpha is not a Property, so these calls are the only way listeners learn to re-read
        // getAlpha.
        for (GroupMember listener : listeners) listener.onGroupChanged("alpha");
    }

    @Override
    public void setExtraRotation(float r) {
        extraRotation = r;
        for (GroupMember listener : listeners) listener.onGroupChanged("rotation");
    }

    @Override
    public void setExtraRotationX(float rx) {
        extraRotationX = rx;
        for (GroupMember listener : listeners) listener.onGroupChanged("rotationX");
    }

    @Override
    public void setExtraRotationY(float ry) {
        extraRotationY = ry;
        for (GroupMember listener : listeners) listener.onGroupChanged("rotationY");
    }

    @Override
    public void setVisibility(float v) {
        visibility.setValue(v);
    }

}
