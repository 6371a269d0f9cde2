// Appended to store.js only for the public store: there the page only shows the plug-ins, it offers no actions.
angular.module( 'remotegui' ).run( [ 'storeModel', function( storeModel ) {
    'use strict';
    storeModel.config.readOnly = true;
} ] );
