#!/bin/sh
echo 'Stand-in installer of AIP Browser DE 1.3.13: nothing is installed.'
