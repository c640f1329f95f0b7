/*
 * Declares a public class with no fields or methods.
 */
package com.alvivo.android.vetlab.Ui;

public class AppColors {

}
