package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ProductGroupModel;
import com.sellalin.playboytvchat.model.ProductGroupsModel;

public class ProductsParser extends ElementHandler implements ProductGroupParser.ProductGroupListener
{
    private ProductGroupsModel groups = null;
    
    public ProductsParser( ProductGroupsModel groups )
    {
        super( "products" );
        this.groups = groups;
        addChild( new ProductGroupParser( this ) );
    }

    @Override
    public void onElementStart()
    {
        groups.setBalance( getIntAttribute( "current_balance" ) );
        groups.setReferenceID( getIntAttribute( "reference_id" ) );
    }
    
    @Override
    public void onProductGroup( ProductGroupModel group )
    {
        if ( group != null )
        {
            groups.addDocument( group );
        }
    }
}
