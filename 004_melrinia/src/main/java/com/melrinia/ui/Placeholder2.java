package com.melrinia.ui;

/** Empty marker class */
class Placeholder2 {

}
