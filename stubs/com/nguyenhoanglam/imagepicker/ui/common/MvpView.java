// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// what a presenter drives.
package com.nguyenhoanglam.imagepicker.ui.common;

public interface MvpView {
}
