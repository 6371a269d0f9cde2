// The directives and the filter of the store page.
( function() {
    'use strict';
    var app = angular.module( 'remotegui' );

    /**
     * The text of a message key from the LanguageResources (the object "msgs" of store.js); further arguments replace {0}, {1}, …
     */
    app.filter( 'msg', function() {
        return function( key ) {
            var args = arguments;
            var text = msgs[ key ];
            if( text === undefined ) {
                return key;
            }
            return text.replace( /\{(\d+)\}/g, function( match, index ) {
                var value = args[ Number( index ) + 1 ];
                return value === undefined ? match : value;
            } );
        };
    } );

    /**
     * One plug-in of a list: icon, name, version, state; a click opens its details.
     */
    app.directive( 'storePluginTile', function() {
        return {
            restrict: 'E',
            scope: { plugin: '=' },
            template: '<a class="store-tile" href="{{ path }}" ng-click="open( $event )">'
                      + '<img class="store-icon" ng-src="{{ icon }}" alt="">'
                      + '<span class="store-tile-text"><span class="store-tile-name">{{ plugin.displayName }}</span>'
                      + '<span class="store-version">{{ plugin.version }}<span ng-show="plugin.beta"> (Beta)</span></span>'
                      + '<span class="store-state store-state-{{ plugin.state }}">{{ \'store.state.\' + plugin.state | msg }}</span>'
                      + '<span class="store-error" ng-show="plugin.faulty">{{ \'store.faulty\' | msg }}</span>'
                      + '<span class="store-tile-description">{{ plugin.description }}</span></span></a>',
            link: function( scope ) {
                var parent = scope.$parent;
                scope.$watch( 'plugin', function( plugin ) {
                    scope.path = parent.pathOf( angular.extend( {}, parent.view, { id: plugin.id, installed: false, categoryId: null } ) );
                    scope.icon = parent.iconUrl( plugin.id );
                } );
                scope.open = function( $event ) {
                    parent.go( { id: scope.plugin.id }, $event );
                };
            }
        };
    } );

    /**
     * Calls the expression with "files" when the user picks files in an input of type file, then clears the input.
     */
    app.directive( 'storeFileChange', function() {
        return {
            restrict: 'A',
            link: function( scope, element, attrs ) {
                element.on( 'change', function() {
                    var files = Array.prototype.slice.call( element[ 0 ].files );
                    element[ 0 ].value = '';
                    scope.$apply( function() {
                        scope.$eval( attrs.storeFileChange, { files: files } );
                    } );
                } );
            }
        };
    } );
} )();
