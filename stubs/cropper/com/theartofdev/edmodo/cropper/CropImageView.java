// Stand-in for the image cropper library's view class: only the Guidelines that Payment_Activity names.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }
}
