/*
 * Declares an empty class that holds no constants or members.
 */
package com.welletro.pocketcloudfull.view;

public class ViewConstants {
}
