/*
 * Bridges the tween engine and Tutor by mapping integer tween types to view properties: 1 to 3 are
 * the pointer position, 4 is rotation, 5 is position plus rotation, and 6 to 8 are scale.
 * getValues fills the array and returns how many values it wrote; setValues reads them back and
 * applies them.
 */
package com.beltenia.steptutorlib;

import aurelienribon.tweenengine.TweenAccessor;

public final class TutorTweenAccessor implements TweenAccessor<Tutor> {

    /**
     * Type 5, for example, writes posX, posY and rotation and returns 3; an unknown type writes
     * nothing and returns -1.
     */
    @Override
    public final int getValues(Tutor target, int tweenType, float[] returnValues) {
        Tutor tutor = ((Tutor) target);
        switch (tweenType) {
            case 1: // POINTER_POSITION_X
                returnValues[0] = tutor.getPosX();
                return 1;
            case 2: // POINTER_POSITION_Y
                returnValues[0] = tutor.getPosY();
                return 1;
            case 3: // POINTER_POSITION_XY
                returnValues[0] = tutor.getPosX();
                returnValues[1] = tutor.getPosY();
                return 2;
            case 4: // POINTER_ROTATION
                returnValues[0] = tutor.getRotation();
                return 1;
            case 5: // POINTER_XYR
                returnValues[0] = tutor.getPosX();
                returnValues[1] = tutor.getPosY();
                returnValues[2] = tutor.getRotation();
                return 3;
            case 6: // POINTER_SCALE_X
                returnValues[0] = tutor.getScaleX();
                return 1;
            case 7: // POINTER_SCALE_Y
                returnValues[0] = tutor.getScaleY();
                return 1;
            case 8: // POINTER_SCALE_XY
                returnValues[0] = tutor.getScaleX();
                returnValues[1] = tutor.getScaleY();
                return 2;
        }
        return -1;
    }

    /**
     * Reads values in the same order that getValues() writes them. Unknown types change nothing, but the
     * view is still invalidated.
     */
    @Override
    public final void setValues(Tutor target, int tweenType, float[] values) {
        Tutor tutor = ((Tutor) target);
        switch (tweenType) {
            // Position types go through setPosX/setPosY, so the pointer offset is applied and the
            // position listener fires; rotation and scale go straight to the View setters.
            case 1: // POINTER_POSITION_X
                tutor.setPosX(values[0]);
                break;
            case 2: // POINTER_POSITION_Y
                tutor.setPosY(values[0]);
                break;
            case 3: // POINTER_POSITION_XY
                tutor.setPosX(values[0]);
                tutor.setPosY(values[1]);
                break;
            case 4: // POINTER_ROTATION
                tutor.setRotation(values[0]);
                break;
            case 5: // POINTER_XYR
                // Position is applied before rotation, and X and Y are set one after the other, so
                // a listener sees two updates per frame.
                tutor.setPosX(values[0]);
                tutor.setPosY(values[1]);
                tutor.setRotation(values[2]);
                break;
            case 6: // POINTER_SCALE_X
                tutor.setScaleX(values[0]);
                break;
            case 7: // POINTER_SCALE_Y
                tutor.setScaleY(values[0]);
                break;
            case 8: // POINTER_SCALE_XY
                tutor.setScaleX(values[0]);
                tutor.setScaleY(values[1]);
                break;
        }
        tutor.invalidate();
    }
}
