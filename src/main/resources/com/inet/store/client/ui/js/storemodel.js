// The model of the store page: the calls to the store servlet, the websocket of the host and the view the path names.
angular.module( 'remotegui' ).factory( 'storeModel', [ '$http', '$rootScope', '$timeout', function( $http, $rootScope, $timeout ) {
    'use strict';

    // the path of the host below which the page runs, e.g. "" for http://host/store/pid/x
    var path = location.pathname;
    var root = path.indexOf( '/store' ) >= 0 ? path.substring( 0, path.indexOf( '/store' ) ) : '';
    var servlet = root + '/store';

    var model = {
        root: root,
        // publicstoreconfig.js sets readOnly for the public store
        config: { readOnly: false },
        // the id of the websocket connection, sent as clientID with store.executeaction
        clientID: null
    };

    /**
     * Calls a service method of type 1: POST of the JSON request, the answer is the JSON response.
     */
    model.call = function( method, request ) {
        return $http.post( servlet + '?method=' + method, request || {} ).then( function( response ) {
            return response.data;
        } );
    };

    /**
     * The URL of a service method of type 2 with its query parameters.
     */
    model.url = function( method, params ) {
        var url = servlet + '?method=' + method;
        angular.forEach( params, function( value, key ) {
            if( value !== undefined && value !== null ) {
                url += '&' + key + '=' + encodeURIComponent( value );
            }
        } );
        return url;
    };

    /**
     * Uploads files: the multipart parts attachment0..n and the JSON request in the field "data".
     */
    model.upload = function( method, files ) {
        var form = new FormData();
        var attachments = [];
        for( var i = 0; i < files.length; i++ ) {
            attachments.push( { name: files[ i ].name } );
            form.append( 'attachment' + i, files[ i ] );
        }
        form.append( 'data', angular.toJson( { attachments: attachments } ) );
        return $http.post( servlet + '?method=' + method, form, { transformRequest: angular.identity, headers: { 'Content-Type': undefined } } )
            .then( function( response ) {
                return response.data;
            } );
    };

    /**
     * The view that a path names, read as StoreServlet reads it: pid/<id>, installed, category/<id>, product/<product>/<version>.
     */
    model.readPath = function() {
        var view = { id: null, categoryId: null, product: null, version: null, beta: false, installed: false };
        var rest = location.pathname.substring( servlet.length );
        var parts = rest.split( '/' ).filter( function( part ) { return part; } ).map( decodeURIComponent );
        for( var i = 0; i < parts.length; i++ ) {
            var part = parts[ i ].toLowerCase();
            if( part === 'pid' && i < parts.length - 1 ) {
                view.id = parts[ ++i ];
            } else if( part === 'installed' ) {
                view.installed = true;
            } else if( part === 'category' && i < parts.length - 1 ) {
                view.categoryId = parts[ ++i ];
            } else if( part === 'product' && i < parts.length - 2 ) {
                view.product = parts[ ++i ];
                view.version = parts[ ++i ];
                if( / \(Beta\)$/.test( view.version ) ) {
                    view.version = view.version.substring( 0, view.version.length - 7 );
                    view.beta = true;
                }
            }
        }
        return view;
    };

    /**
     * The path of a view, the reverse of readPath.
     */
    model.pathOf = function( view ) {
        var result = servlet;
        if( view.product ) {
            result += '/product/' + encodeURIComponent( view.product ) + '/' + encodeURIComponent( view.version + ( view.beta ? ' (Beta)' : '' ) );
        }
        if( view.installed ) {
            result += '/installed';
        }
        if( view.categoryId ) {
            result += '/category/' + encodeURIComponent( view.categoryId );
        }
        if( view.id ) {
            result += '/pid/' + encodeURIComponent( view.id );
        }
        return result;
    };

    /**
     * Opens the websocket of the host at /ws and registers for the store events. Every event the host sends is
     * broadcast on the root scope with its name ("connection.id", "store.jobsrunning", …, "error"). A closed
     * connection is opened again after some seconds.
     */
    model.connect = function() {
        var socket = new WebSocket( ( location.protocol === 'https:' ? 'wss://' : 'ws://' ) + location.host + root + '/ws' );
        socket.onopen = function() {
            socket.send( angular.toJson( { event: 'store.registerforupdates', data: null } ) );
        };
        socket.onmessage = function( message ) {
            var event = angular.fromJson( message.data );
            $rootScope.$apply( function() {
                if( event.event === 'connection.id' ) {
                    model.clientID = event.data;
                }
                $rootScope.$broadcast( event.event, event.data );
            } );
        };
        socket.onclose = function() {
            $rootScope.$apply( function() {
                model.clientID = null;
                $rootScope.$broadcast( 'connection.closed' );
            } );
            $timeout( model.connect, 3000 );
        };
    };

    return model;
} ] );
