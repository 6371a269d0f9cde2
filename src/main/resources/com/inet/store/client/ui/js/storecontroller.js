// The controller of the store page: lists, details, actions, settings and the live state of the store.
angular.module( 'remotegui' ).controller( 'StoreController', [ '$scope', '$sce', '$timeout', 'storeModel', function( $scope, $sce, $timeout, storeModel ) {
    'use strict';

    // the special categories of the installed view and of a search, in the order they are shown
    var SPECIAL_CATEGORIES = [ 'inprogress', 'faulty', 'updateavailable', 'deactivated', 'uptodate', 'searchresult' ];
    var requestNumber = 0;
    var reloadTimer = null;
    var reinitialize = false;
    var hadConnection = false;

    $scope.root = storeModel.root;
    $scope.view = storeModel.readPath();
    $scope.status = {};
    $scope.errors = [];
    $scope.plugins = {};
    $scope.categoryList = [];
    $scope.settings = {};
    $scope.intervals = [ { value: 0, key: 'store.settings.never' }, { value: 1, key: 'store.settings.daily' },
                         { value: 7, key: 'store.settings.weekly' }, { value: 30, key: 'store.settings.monthly' } ];
    $scope.dependencyLists = [ 'dependencies', 'optionalDependencies', 'requiredBy', 'extendedBy' ];
    $scope.searchTerm = '';
    $scope.pathOf = storeModel.pathOf;

    function showError( response ) {
        $scope.errors.push( typeof response.data === 'string' && response.data ? response.data : ( response.statusText || String( response.status ) ) );
    }

    function beta() {
        return $scope.view.beta || !!( $scope.init && $scope.init.betaVersions );
    }

    $scope.readOnly = function() {
        return storeModel.config.readOnly || !!( $scope.init && $scope.init.publicStore );
    };

    $scope.range = function( count ) {
        var list = [];
        for( var i = 0; i < count; i++ ) {
            list.push( i );
        }
        return list;
    };

    $scope.iconUrl = function( pid ) {
        return storeModel.url( 'store.icon', { pid: pid, version: $scope.view.version, beta: beta() } );
    };

    $scope.screenshotUrl = function( pid, nr ) {
        return storeModel.url( 'store.screenshot', { pid: pid, version: $scope.view.version, beta: beta(), nr: nr } );
    };

    $scope.teaserUrl = function( pid ) {
        return storeModel.url( 'store.teaser', { pid: pid, version: $scope.view.version, beta: beta() } );
    };

    $scope.categoryName = function( key ) {
        var categories = $scope.init ? $scope.init.categories : [];
        for( var i = 0; i < categories.length; i++ ) {
            if( categories[ i ].key === key ) {
                return categories[ i ].displayName;
            }
        }
        return msgs[ 'store.category.' + key ] || key;
    };

    /**
     * Reads the store's categories, teasers and settings, then loads the view.
     */
    function initialize() {
        return storeModel.call( 'store.initialize', { product: $scope.view.product, version: $scope.view.version, betaVersions: $scope.view.beta } )
            .then( function( init ) {
                $scope.init = init;
                $scope.teasers = init.teasers;
                $scope.settings = { updateInterval: init.updateInterval, betaVersions: init.betaVersions };
                $scope.status.updateError = init.updateError;
                load();
            }, showError );
    }

    /**
     * Loads what the view shows: the details of a plug-in or the plug-ins by category.
     */
    function load() {
        var request = { requestNumber: ++requestNumber, betaVersions: beta(), version: $scope.view.version };
        if( $scope.view.id ) {
            request.id = $scope.view.id;
            storeModel.call( 'store.loadplugindetails', request ).then( function( response ) {
                if( response.requestNumber === requestNumber ) {
                    var details = response.pluginDetails;
                    if( details ) {
                        details.changelogHtml = $sce.trustAsHtml( details.changelog );
                        details.migrationHtml = $sce.trustAsHtml( details.migration );
                    }
                    $scope.details = details;
                }
            }, showError );
            if( $scope.history ) {
                $scope.showHistory();
            }
            return;
        }
        request.searchTerm = $scope.activeSearch;
        request.categoryId = $scope.view.categoryId;
        request.product = $scope.view.product;
        request.installedOnly = $scope.view.installed;
        storeModel.call( 'store.loadplugins', request ).then( function( response ) {
            if( response.requestNumber !== requestNumber ) {
                return;
            }
            var categories = $scope.init ? $scope.init.categories : [];
            var list = [];
            SPECIAL_CATEGORIES.concat( categories.map( function( c ) { return c.key; } ) ).forEach( function( key ) {
                if( response.pluginsPerCategory[ key ] ) {
                    list.push( { key: key, displayName: $scope.categoryName( key ) } );
                }
            } );
            Object.keys( response.pluginsPerCategory ).forEach( function( key ) {
                if( SPECIAL_CATEGORIES.indexOf( key ) < 0 && !categories.some( function( c ) { return c.key === key; } ) ) {
                    list.push( { key: key, displayName: $scope.categoryName( key ) } );
                }
            } );
            $scope.plugins = response.pluginsPerCategory;
            $scope.categoryList = list;
            $scope.updateCount = response.updateCount;
            $scope.updateInformation = response.updateInformation;
            $scope.releaseUpdate = response.releaseUpdatevailable;
            $scope.loaded = true;
        }, showError );
    }

    // reloads once for a burst of events; reload( true ) reads the categories and settings too
    function reload( all ) {
        reinitialize = reinitialize || all === true;
        $timeout.cancel( reloadTimer );
        reloadTimer = $timeout( function() {
            var all = reinitialize;
            reinitialize = false;
            return all ? initialize() : load();
        }, 200 );
    }

    /**
     * Opens a view, optionally with a search: changes the path and loads it.
     */
    $scope.go = function( view, $event, searchTerm ) {
        if( $event ) {
            $event.preventDefault();
        }
        var next = angular.extend( { product: $scope.view.product, version: $scope.view.version, beta: $scope.view.beta }, view );
        history.pushState( null, '', storeModel.pathOf( next ) );
        $scope.activeSearch = searchTerm || null;
        openPath();
    };

    function openPath() {
        $scope.view = storeModel.readPath();
        $scope.details = null;
        $scope.history = null;
        $scope.loaded = false;
        load();
    }

    window.addEventListener( 'popstate', function() {
        $scope.$apply( function() {
            $scope.activeSearch = null;
            openPath();
        } );
    } );

    $scope.search = function() {
        $scope.suggestions = [];
        $scope.go( {}, null, $scope.searchTerm );
    };

    $scope.loadSuggestions = function() {
        if( !$scope.searchTerm ) {
            $scope.suggestions = [];
            return;
        }
        storeModel.call( 'store.loadsuggestions', { searchTerm: $scope.searchTerm, betaVersions: beta() } ).then( function( response ) {
            $scope.suggestions = response.values;
        }, showError );
    };

    $scope.pickSuggestion = function( suggestion ) {
        $scope.searchTerm = suggestion.value;
        $scope.search();
    };

    $scope.showHistory = function() {
        storeModel.call( 'store.pluginhistory', { id: $scope.view.id, betaVersions: beta(), version: $scope.view.version } ).then( function( history ) {
            if( history ) {
                history.changelogHtml = $sce.trustAsHtml( history.changelog );
                history.migrationHtml = $sce.trustAsHtml( history.migration );
            }
            $scope.history = history;
        }, showError );
    };

    // the anchors of the history (pluginhistory.html); the path of the page stays as it is
    $scope.scrollTo = function( name, $event ) {
        $event.preventDefault();
        var anchor = document.getElementsByName( name )[ 0 ];
        if( anchor ) {
            anchor.scrollIntoView();
        }
    };

    $scope.showChangelog = function() {
        storeModel.call( 'store.changelog', null ).then( function( response ) {
            $scope.changelog = $sce.trustAsHtml( response.changelog );
        }, showError );
    };

    /**
     * Asks the server what the action means (store.prepareaction); with a confirmation message the user confirms first.
     */
    $scope.action = function( actionKey, pid ) {
        var request = { pids: [ pid ], actionKey: actionKey, betaVersions: beta(), version: $scope.view.version, product: $scope.view.product };
        storeModel.call( 'store.prepareaction', request ).then( function( response ) {
            var confirm = { actionKey: actionKey, pids: [ pid ], message: response.confirmationMessage, additional: response.additionalPluginActions };
            if( confirm.message ) {
                $scope.confirm = confirm;
            } else {
                $scope.execute( confirm );
            }
        }, showError );
    };

    $scope.cancelConfirm = function() {
        $scope.confirm = null;
    };

    /**
     * Runs the confirmed action with the plug-ins it needs besides (store.executeaction).
     */
    $scope.execute = function( confirm ) {
        var actions = {};
        actions[ confirm.actionKey ] = confirm.pids;
        angular.forEach( confirm.additional, function( list, key ) {
            actions[ key ] = ( actions[ key ] || [] ).concat( list.map( function( p ) { return p.id; } ) );
        } );
        $scope.confirm = null;
        storeModel.call( 'store.executeaction', { actions: actions, betaVersions: beta(), version: $scope.view.version, clientID: storeModel.clientID } )
            .then( reload, showError );
    };

    $scope.sideload = function( files ) {
        if( !files.length ) {
            return;
        }
        storeModel.upload( 'store.sideload', files ).then( function( response ) {
            if( response.errorMessages ) {
                $scope.errors.push( response.errorMessages );
            }
            if( response.targetPluginId ) {
                $scope.go( { id: response.targetPluginId } );
            }
        }, showError );
    };

    $scope.saveSettings = function() {
        storeModel.call( 'store.savesettings', $scope.settings ).then( function() {
            $scope.showSettings = false;
            initialize();
        }, showError );
    };

    $scope.updateNow = function() {
        storeModel.call( 'store.updatenow', {} ).then( reload, showError );
    };

    $scope.restart = function() {
        storeModel.call( 'store.restart', null ).then( function() {
            $scope.status.restarting = true;
        }, showError );
    };

    // the live state pushed by the server
    $scope.$on( 'connection.id', function() {
        // a new connection after a lost one: the server may have restarted
        if( hadConnection ) {
            $scope.status = {};
            initialize();
        }
        hadConnection = true;
    } );
    $scope.$on( 'store.jobsrunning', function( e, running ) {
        $scope.status.jobsRunning = running;
        reload();
    } );
    $scope.$on( 'store.jobstatechanged', reload );
    $scope.$on( 'store.pluginschanged', function() {
        reload( true );
    } );
    $scope.$on( 'store.needrestart', function() {
        $scope.status.needRestart = true;
        reload();
    } );
    $scope.$on( 'store.updateinbackgroundrunning', function( e, running ) {
        $scope.status.updateRunning = running;
    } );
    $scope.$on( 'store.updateerror', function( e, error ) {
        $scope.status.updateError = error;
    } );
    $scope.$on( 'error', function( e, message ) {
        $scope.errors.push( message );
    } );

    initialize();
    storeModel.connect();
} ] );
