// Help pages of the plugin store: the release information ends with <div ng-controller="controllerHelpHistoryWrapper">.
// It offers the versions from the /help method "availableChangesVersion"; choosing one shows the changes since that
// version (page URL "history/<version>/<page>"), the empty key the changes of the current version.
angular.module( "remotegui" ).controller( "controllerHelpHistoryWrapper", [ "$scope", "$http", "$window", "$element", "$compile",
    function( $scope, $http, $window, $element, $compile ) {
        var path = $window.location.pathname;
        var history = /^(.*\/)history\/([^\/]+)\/(.*)$/.exec( path );
        var base = history ? history[1] : path.substring( 0, path.lastIndexOf( "/" ) + 1 );
        var page = history ? history[3] : path.substring( path.lastIndexOf( "/" ) + 1 );

        $scope.versions = [];
        $scope.version = history ? decodeURIComponent( history[2] ) : "";

        $scope.showVersion = function() {
            $window.location.href = base + ( $scope.version ? "history/" + encodeURIComponent( $scope.version ) + "/" : "" ) + page;
        };

        $http.post( "?method=availableChangesVersion", {} ).then( function( response ) {
            $scope.versions = response.data || [];
        } );

        $element.append( $compile( '<div class="helphistory" ng-if="versions.length > 1">'
            + '<select ng-model="$parent.version" ng-options="v.key as v.displayName for v in versions" ng-change="showVersion()"></select>'
            + '</div>' )( $scope ) );
    } ] );
