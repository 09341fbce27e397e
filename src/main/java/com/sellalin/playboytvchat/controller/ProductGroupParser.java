package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ProductGroupModel;
import com.sellalin.playboytvchat.model.ProductIAPModel;
import com.sellalin.playboytvchat.model.ProductWalletModel;

public class ProductGroupParser extends ElementHandler
{
    private ProductGroupModel group = null;
    private ProductIAPModel iap = null;
    private ProductWalletModel wallet = null;
    private ProductGroupListener listener = null;
    
    public interface ProductGroupListener
    {
        void onProductGroup( ProductGroupModel group );
    }
    
    public ProductGroupParser( ProductGroupListener lstn )
    {
        super( "product_group" );
        listener = lstn;
        addChild( createIapParser() );
        addChild( createWalletParser() );
    }
    
    @Override
    public void onElementStart()
    {
        group = new ProductGroupModel();
        group.setQuantityBracket( getIntAttribute( "quantity" ) );
    }

    @Override
    public void onElementEnd()
    {
        listener.onProductGroup( group );
    }
    
    private ElementHandler createIapParser()
    {
        ElementHandler iapElem = new ElementHandler( "product_iap" )
        {
            @Override
            public void onElementStart()
            {
                iap = new ProductIAPModel();
                iap.setProductID( getAttributeValue( "id" ) );
                iap.setActive( getIntAttribute( "active" ) );
                iap.setQuantity( getIntAttribute( "quantity" ) );
                iap.setHasContributor( getIntAttribute( "has_contributor" ) );
                iap.setContributorID( getIntAttribute( "contributor_id" ) );
                iap.setContributorStatus( getIntAttribute( "contributor_status" ) );
            }
            
            @Override
            public void onElementEnd()
            {
                if ( iap != null )
                    group.setProductIAPModel( iap );
                iap = null;
            }
        };
        
        ElementHandler tElem = new ElementHandler( "title" )
        {
            @Override
            public void onText( String value )
            {
                if ( value != null && value.trim().length() > 0 )
                    iap.setTitle( value );
            }
        };
        
        ElementHandler dElem = new ElementHandler( "discount" )
        {
            @Override
            public void onText( String value )
            {
                if ( value != null && value.trim().length() > 0 )
                    iap.setDiscount( Integer.valueOf( value ) );
            }
        };
        
        ElementHandler desElem = new ElementHandler( "description" )
        {
            @Override
            public void onText( String value )
            {
                if ( value != null && value.trim().length() > 0 )
                    iap.setDescription( value );
            }
        };
        
        iapElem.addChild( tElem );
        iapElem.addChild( dElem );
        iapElem.addChild( desElem );
        
        return iapElem;
    }
    
    private ElementHandler createWalletParser()
    {
        ElementHandler productWallet = new ElementHandler( "product_wallet" )
        {
            @Override
            public void onElementStart()
            {
                wallet = new ProductWalletModel();
                wallet.setProductId( getLongAttribute( "id" ) );
                wallet.setActive( getIntAttribute( "active" ) );
                wallet.setQuantity( getIntAttribute( "quantity" ) );
                wallet.setValue( getAttributeValue( "value" ) );
                wallet.setCurrencyCode( getAttributeValue( "currency_code" ) );
            }
            
            @Override
            public void onElementEnd()
            {
                if ( wallet != null )
                    group.setProductWalletModel( wallet );
                wallet = null;
            }
        };
        
        ElementHandler dDescription = new ElementHandler( "discount_description" )
        {
            @Override
            public void onText( String value )
            {
                wallet.setDescription( value );
            }
            
        };
        
        ElementHandler dElem = new ElementHandler( "discount" )
        {
            @Override
            public void onText( String value )
            {
                wallet.setDiscount( value );
            }
        };

        productWallet.addChild( dDescription );
        productWallet.addChild( dElem );
        
        return productWallet;
    }
}
