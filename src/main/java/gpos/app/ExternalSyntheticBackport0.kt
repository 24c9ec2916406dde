package gpos.app
