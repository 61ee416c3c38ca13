package com.melrinia.registrator.primitives;

/**
 * The Account component for the Client.
 */
public class PAccountField extends AccountField{

    @Override
    protected String getAddButtonName(){
        return "PAddAccountButton";
    }

}
