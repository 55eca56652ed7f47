// Stand-in for uCrop's image state type (the uCrop library is not served): only named, as the
// type of app.crop.CropCallback's imageState; no member of it is called.
package com.yalantis.ucrop.model;

public class ImageState {
}
