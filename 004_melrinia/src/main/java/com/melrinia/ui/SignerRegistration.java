package com.melrinia.ui;

public class SignerRegistration  {
}
